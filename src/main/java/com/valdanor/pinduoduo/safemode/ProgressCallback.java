package com.valdanor.pinduoduo.safemode;

/**
 * Progress of a safe-mode fix, driven by the screen's ticker.
 */
public interface ProgressCallback {
    void onProgress(int progress, int max);

    void onStart();

    void onFinish();

    void onFail();
}
