/*
 * Orders Comparable values from largest to smallest by swapping the operands of compareTo, so
 * compare(1, 2) is positive; a null argument is rejected by Kotlin's Intrinsics check.
 */
package app.sort;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class DescendingOrder implements Comparator {

    public static final app.sort.DescendingOrder DESCENDING = new app.sort.DescendingOrder();

    @Override
    public final int compare(Object a, Object b) {
        Comparable a_ = (Comparable) a;
        Comparable b_ = (Comparable) b;
        Intrinsics.checkNotNullParameter(a_, "a");
        Intrinsics.checkNotNullParameter(b_, "b");
        return b_.compareTo(a_);
    }

    @Override
    public final Comparator<Comparable<Object>> reversed() {
        // Returns the shared instance, so DESCENDING.reversed() == ASCENDING.
        return (Comparator<Comparable<Object>>) (Comparator) AscendingOrder.ASCENDING;
    }
}
