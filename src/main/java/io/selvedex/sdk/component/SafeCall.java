/*
 * Runs a ThrowingSupplier once and wraps its result in an OptionalValue. Any Exception gives the
 * empty value, so after a failure or a null result ifPresent does nothing.
 */
package io.selvedex.sdk.component;

public final class SafeCall<T> {
    private final ThrowingSupplier<T> supplier;

    private SafeCall(ThrowingSupplier<T> function) {
        this.supplier = function;
    }

    private OptionalValue<T> invoke() {
        try {
            return OptionalValue.of(this.supplier.get());
        } catch (Exception e) {
            return OptionalValue.empty();
        }
    }

    public static <T> OptionalValue<T> safeGet(ThrowingSupplier<T> function) {
        return new SafeCall<>(function).invoke();
    }
}
