package io.selvedex.sdk.component;

public final class SafeCall {
    private final ThrowingSupplier supplier;

    private SafeCall(ThrowingSupplier function) {
        this.supplier = function;
    }

    private OptionalValue invoke() {
        try {
            return OptionalValue.of(this.supplier.get());
        } catch (Exception e) {
            return OptionalValue.empty();
        }
    }

    public static OptionalValue safeGet(ThrowingSupplier function) {
        return new SafeCall(function).invoke();
    }
}
