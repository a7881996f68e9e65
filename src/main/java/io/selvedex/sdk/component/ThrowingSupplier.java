/*
 * Supplies a value and may throw ComponentException; LazySupplier and SafeCall both build on it.
 */
package io.selvedex.sdk.component;

@FunctionalInterface
public interface ThrowingSupplier<T> {
    T get() throws ComponentException;
}
