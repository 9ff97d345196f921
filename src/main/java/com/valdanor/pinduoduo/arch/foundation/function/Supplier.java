package com.valdanor.pinduoduo.arch.foundation.function;

public interface Supplier<T> {
    T get();
}
