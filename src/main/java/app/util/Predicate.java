package app.util;

/**
 * A predicate over a single value.
 */
public interface Predicate<E> {
    /**
     * Returns true when the object matches. Null handling is left to each implementation.
     */
    boolean apply(E object);
}
