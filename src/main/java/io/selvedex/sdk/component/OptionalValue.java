/*
 * Wraps a value that may be absent and hands it to an observer only when it is not null. empty
 * returns one shared instance cast to any type. of also accepts null, which gives a holder that
 * acts like empty.
 */
package io.selvedex.sdk.component;

public final class OptionalValue<T> {
    private static final OptionalValue<?> EMPTY = new OptionalValue<>();
    private final T value;

    private OptionalValue() {
        value = null;
    }

    private OptionalValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        return (OptionalValue<T>) EMPTY;
    }

    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<>(value);
    }

    public final void ifPresent(IObserver<? super T> observer) {
        T obj = value;
        if (obj != null) {
            observer.update(obj);
        }
    }
}
