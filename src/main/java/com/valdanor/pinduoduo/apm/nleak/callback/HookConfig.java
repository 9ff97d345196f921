package com.valdanor.pinduoduo.apm.nleak.callback;

import com.valdanor.pinduoduo.apm.nleak.NLeakConfig;

/**
 * Host source of the native leak hook settings, built with the plugin callback in hand.
 */
public interface HookConfig {
    NLeakConfig build(LeakPluginCallback callback);
}
