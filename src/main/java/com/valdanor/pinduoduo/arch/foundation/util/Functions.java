/*
 * Static helpers for the foundation Function and Supplier types: a shared identity function, a
 * constant supplier and a caching wrapper. The supplier given to cache() is held by a
 * CachedSupplier subclass; its create() calls that supplier only the first time, and any later
 * create() returns null.
 */
package com.valdanor.pinduoduo.arch.foundation.util;

import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.util.function.CachedSupplier;

/**
 * @description utility functions
 */
public class Functions {

    /**
     * A single untyped instance serves every T; identity() casts it, which works because
     * passThrough returns its argument unchanged.
     */
    private static final Function<Object, Object> IDENTITY_FUNCTION = Functions::passThrough;

    public static <T> Function<T, T> identity() {
        return (Function<T,T>) IDENTITY_FUNCTION;
    }

    public static <T> Supplier<T> cache(Supplier<T> supplier) {
        return new SupplierSupplier<>(supplier);
    }

    public static <T> Supplier<T> just(T value) {
        // Each call returns the same captured value; echo only casts it to the supplier's type.
        return () -> {
            return echo(value);
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T echo(Object object) {
        return (T) object;
    }

    private static Object passThrough(Object object) {
        return object;
    }

    private static class SupplierSupplier<T> extends CachedSupplier<T> {
        private Supplier<T> delegate;

        public SupplierSupplier(Supplier<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected T create() {
            // 缓存一次后释放对 inner supplier 的引用，之后直接返回cache值
            Supplier<T> task = delegate;
            delegate = null;
            return task != null ? task.get() : null;
        }
    }
}
