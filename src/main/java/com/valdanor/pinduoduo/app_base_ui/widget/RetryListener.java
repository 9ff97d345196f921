package com.valdanor.pinduoduo.app_base_ui.widget;

/**
 * Called when the user taps retry on an error state view.
 */
public interface RetryListener {
    void onRetry();
}
