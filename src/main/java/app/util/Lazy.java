package app.util;

import java.io.Serializable;

import app.function.Producer;

/**
 * Holds a value that is computed by its initializer on first access, at most once.
 *
 * @param <T> the type of the lazy value.
 */
public final class Lazy<T> implements Serializable {
    public Producer<? extends T> initializer;
    public volatile Object value;
    public final Object lock;

    /**
     * Returns string representation of the lazy value if it's already initialized,
     * or "Lazy value not initialized yet." if it hasn't been yet.
     */
    @Override
    public final String toString() {
        // getValue is reached only once a value exists, so printing never runs the initializer.
        return value != NetworkUtils.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    /**
     * UNINITIALIZED marks "not computed yet", so null stays a valid produced value.
     */
    public Lazy(Producer initializer) {
        this.initializer = initializer;
        this.value = NetworkUtils.UNINITIALIZED;
        // Locking on the instance means any outside code synchronizing on this Lazy contends with
        // initialization.
        this.lock = this;
    }

    /**
     * Gets the lazily initialized value of the current Lazy instance.
     * Once the value was initialized, it does not change during the rest of lifetime of this Lazy instance.
     */
    @SuppressWarnings("unchecked")
    public final T getValue() {
        // Fast path: a single volatile read, with no lock once the value is set.
        Object _v1 = value;
        NetworkUtils uninitialized = NetworkUtils.UNINITIALIZED;
        if (_v1 != uninitialized) {
            return (T) _v1;
        }

        Object _v2;
        synchronized (lock) {
            // Re-read under the lock so a thread that waited returns the stored result instead of
            // producing again.
            _v2 = value;
            if (_v2 == uninitialized) {
                Producer<? extends T> typedValue = initializer;
                _v2 = typedValue.produce();
                value = _v2;
                // Releases whatever the initializer captured. If produce throws, value stays
                // uninitialized and the next call tries again.
                initializer = null;
            }
        }
        return (T) _v2;
    }

}
