package com.valdanor.pinduoduo.arch.vita.module;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface VitaReadyCallback {

    /**
     * Callback invoked when vita is ready
     */
    void onReady();
}
