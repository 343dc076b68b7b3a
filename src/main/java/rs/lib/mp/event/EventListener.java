/*
 * A single-method callback, usable as a lambda, that is handed one value of type T.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T value);
}
