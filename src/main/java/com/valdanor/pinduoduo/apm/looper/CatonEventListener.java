package com.valdanor.pinduoduo.apm.looper;

/**
 * Told when the main thread stayed on one stack longer than the caton threshold.
 */
public interface CatonEventListener {
    void onCatonHappened(String stackTrace, String nativeStack, String threadState, long costTime);
}
