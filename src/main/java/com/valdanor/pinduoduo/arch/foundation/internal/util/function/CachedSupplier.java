package com.valdanor.pinduoduo.arch.foundation.internal.util.function;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates its value on the first get() and hands out that value until {@link #ref} is cleared.
 * A null from create() is not cached, so the next get() creates again.
 */
public abstract class CachedSupplier<T> implements Supplier<T> {
    protected final AtomicReference<T> ref = new AtomicReference<>();

    protected abstract T create();

    @Override
    public T get() {
        T value = ref.get();
        if (value != null) {
            return value;
        }
        synchronized (this) {
            value = ref.get();
            if (value == null) {
                value = create();
                ref.set(value);
            }
        }
        return value;
    }
}
