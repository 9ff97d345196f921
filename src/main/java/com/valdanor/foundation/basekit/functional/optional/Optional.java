package com.valdanor.foundation.basekit.functional.optional;

import android.arch.core.util.Function;

/**
 * A value that may be null, mapped step by step without null checks: map on an absent value stays
 * absent, and get returns null instead of throwing.
 */
public class Optional<T> {

    private final T value;

    protected Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return new Optional<>(value);
    }

    public <R> Optional<R> map(Function<? super T, ? extends R> mapper) {
        return new Optional<>(value == null ? null : mapper.apply(value));
    }

    public T get() {
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
