package com.valdanor.pinduoduo.foundation;

/**
 * Callback with one result.
 */
public interface b_2<T> {
    void a(T result);
}
