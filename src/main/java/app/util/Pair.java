package app.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param <A> type of the first value.
 * @param <B> type of the second value.
 */
public final class Pair<A, B> implements Serializable {
    /** First value. */
    public final A first;
    /** Second value. */
    public final B second;

    /** Creates a pair from the given values. */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        // The raw cast lets pairs with any type arguments compare equal; only the component values
        // decide.
        Pair pair = (Pair) o;
        if (!Objects.equals(first, pair.first)) {
            return false;
        }
        if (!Objects.equals(second, pair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        A first = this.first;
        // The hash is 31 * hash(first) + hash(second), with null counting as 0. For example, (1,
        // 2) as Integers gives 33, and (null, null) gives 0.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        B second = this.second;
        return result + (second != null ? second.hashCode() : 0);
    }

    /** Returns string representation of the pair including both values. */
    @Override
    public final String toString() {
        // A null component prints as "null".
        return "(" + first + ", " + second + ")";
    }
}
