package io.selvedex.sdk.component;

@FunctionalInterface
public interface ThrowingSupplier {
    /**
     * Like Supplier but may throw ComponentException; SafeCall turns failures into an empty value.
     */
    Object get() throws ComponentException;
}
