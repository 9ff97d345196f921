package com.valdanor.pinduoduo.foundation;

/**
 * Callback with one result.
 */
public interface d<T> {
    void a(T result);
}
