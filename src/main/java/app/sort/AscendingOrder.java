/*
 * Compares two Comparable values in their natural order, after Kotlin's Intrinsics check rejects a
 * null argument.
 */
package app.sort;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class AscendingOrder implements Comparator {

    public static final app.sort.AscendingOrder ASCENDING = new app.sort.AscendingOrder();

    @Override
    public final int compare(Object a, Object b) {

        Comparable a_ = (Comparable) a;
        Comparable b_ = (Comparable) b;
        Intrinsics.checkNotNullParameter(a_, "a");
        Intrinsics.checkNotNullParameter(b_, "b");
        return a_.compareTo(b_);

    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        // Returns the shared instance rather than a wrapper, so ASCENDING.reversed() ==
        // DESCENDING.
        return (Comparator<Comparable<Object>>) (Comparator) DescendingOrder.DESCENDING;
    }

}
