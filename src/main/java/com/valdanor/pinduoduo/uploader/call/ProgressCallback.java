package com.valdanor.pinduoduo.uploader.call;

/**
 * Hears the bytes of a request body go out; the call's result is its return value.
 */
public interface ProgressCallback<T> {
    void onProgress(long currentSize, long totalSize);
}
