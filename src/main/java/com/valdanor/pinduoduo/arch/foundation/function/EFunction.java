package com.valdanor.pinduoduo.arch.foundation.function;

/**
 * A {@link Function} that may throw a checked exception.
 */
public interface EFunction<T, R> {
    R apply(T value) throws Exception;
}
