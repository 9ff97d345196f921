package com.valdanor.pinduoduo.safemode;

/**
 * Progress of a file download: bytes received so far and the full length.
 */
public interface ProgressListener {
    void onProgress(long received, long length);

    void onFinish();
}
