/*
 * Caches the first non-null result of a wrapped supplier, using double-checked locking so that
 * concurrent callers share one computed value.
 */
package io.selvedex.sdk.component;

public final class LazySupplier<T> implements ThrowingSupplier<T> {
    private ThrowingSupplier<T> supplier;
    /**
     * Volatile so the unlocked read at the start of get sees a fully published value.
     */
    private volatile T value;

    private LazySupplier(ThrowingSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazySupplier<T> of(ThrowingSupplier<T> supplier) {
        return new LazySupplier<>(supplier);
    }

    @Override
    public final T get() throws ComponentException {
        T obj = value;
        if (obj == null) {
            synchronized (this) {
                obj = value;
                if (obj == null) {
                    // If the supplier throws, value and supplier stay unchanged, so the next call
                    // tries again.
                    value = supplier.get();
                    obj = value;
                    // Released after the first call so the supplier and anything it captured can
                    // be collected.
                    supplier = null;
                }
            }
        }
        return obj;
    }
}
