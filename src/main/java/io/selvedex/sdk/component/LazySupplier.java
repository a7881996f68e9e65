package io.selvedex.sdk.component;

public final class LazySupplier implements ThrowingSupplier {
    private ThrowingSupplier supplier;
    private volatile Object value;

    private LazySupplier(ThrowingSupplier supplier) {
        this.supplier = supplier;
    }

    public static LazySupplier of(ThrowingSupplier supplier) {
        return new LazySupplier(supplier);
    }

    @Override
    public final Object get() throws ComponentException {
        // Double-checked locking: a volatile read first, then a recheck under the lock, so a
        // successful supplier runs once.
        Object obj = value;
        if (obj == null) {
            synchronized (this) {
                obj = value;
                if (obj == null) {
                    value = supplier.get();
                    obj = value;
                    // Dropped after use so whatever it captures can be collected; if get throws,
                    // nothing is cached and a later call retries.
                    supplier = null;
                }
            }
        }
        return obj;
    }
}
