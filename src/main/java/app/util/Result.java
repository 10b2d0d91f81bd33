package app.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A discriminated union that encapsulates successful outcome with a value of type {@code T}
 * or a failure with an arbitrary {@link Throwable} exception.
 *
 * @param <T> The type of value that a successful result may contain.
 */
public final class Result<T> implements Serializable {

    /**
     * Returns the encapsulated exception if {@code value} represents a {@link Failure} or
     * {@code null} otherwise.
     */
    public static final Throwable exceptionOrNull(Object value) {
        // Any value that is not a Failure, null included, yields null.
        return value instanceof Failure ? ((Failure) value).exception : null;
    }

    /**
     * A failed outcome is held as an instance of this class. Any other value counts as a success.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        @Override
        public final String toString() {
            return "Failure(" + exception + ")";
        }

        public Failure(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public final boolean equals(Object other) {
            return other instanceof Failure && Objects.equals(exception, ((Failure) other).exception);
        }

        @Override
        public final int hashCode() {
            // Needs a non-null exception; with a null one this throws NullPointerException.
            return exception.hashCode();
        }
    }

}
