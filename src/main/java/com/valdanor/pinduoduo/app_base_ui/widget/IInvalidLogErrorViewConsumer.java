package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

import com.valdanor.router.ModuleService;

/**
 * Route service "InvalidLogErrorViewConsumer": starts the login flow from an invalid-login error
 * view and hands the retry listener on to it.
 */
public interface IInvalidLogErrorViewConsumer extends ModuleService {
    void login(Context context, RetryListener listener);
}
