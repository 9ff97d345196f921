package com.valdanor.pinduoduo.arch.foundation.function;

public interface Function<T, R> {
    R apply(T value);
}
