package com.valdanor.pinduoduo.arch.foundation.function;

public interface Consumer<T> {
    void accept(T value);
}
