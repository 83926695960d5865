/*
 * Single-method callback that receives one value.
 */
package app.util;

public interface Consumer<T> {
    void accept(T value);
}
