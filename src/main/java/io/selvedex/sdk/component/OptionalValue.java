package io.selvedex.sdk.component;

public final class OptionalValue {
    /**
     * Shared instance for the absent case.
     */
    private static final OptionalValue EMPTY = new OptionalValue();
    private final Object value;

    private OptionalValue() {
        value = null;
    }

    private OptionalValue(Object value) {
        this.value = value;
    }

    public static OptionalValue empty() {
        return EMPTY;
    }

    public static OptionalValue of(Object value) {
        return new OptionalValue(value);
    }

    /**
     * Calls the observer only for a non-null value, so of(null) behaves like empty().
     */
    public final void ifPresent(IObserver observer) {
        Object obj = value;
        if (obj != null) {
            observer.update(obj);
        }
    }
}
