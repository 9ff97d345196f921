package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

/**
 * What an error state takes from its host, whether the state's view exists yet
 * (AbsErrorStateView) or is still a stub that keeps the settings for later (ErrorStateInflater).
 */
public interface ErrorStateApi {
    void attachContext(Context context);

    void setHint(String hint);

    void setHintDrawableResource(int drawableResId);

    void setOnRetryListener(RetryListener retryListener);
}
