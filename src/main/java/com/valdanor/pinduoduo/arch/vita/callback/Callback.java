package com.valdanor.pinduoduo.arch.vita.callback;

/**
 * Result of a remote call: a code (0 on success) and the result, which may be null on failure.
 */
public interface Callback<T> {
    void onCallback(int code, T t);
}
