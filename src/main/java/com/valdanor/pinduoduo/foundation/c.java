package com.valdanor.pinduoduo.foundation;

/**
 * Callback with a message and a result.
 */
public interface c<T> {
    void a(String message, T result);
}
