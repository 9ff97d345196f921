package com.valdanor.pinduoduo.apm.looper;

/**
 * App foreground and background changes, as the host reports them.
 */
public interface LooperLifecycle {
    void onBackground();

    void onFront();
}
