/*
 * A single-method interface, so a lambda or method reference can implement it.
 */
package app.function;

/** Computes a value on demand, as Lazy asks for it. */
public interface Producer<T> {
    T produce();
}
