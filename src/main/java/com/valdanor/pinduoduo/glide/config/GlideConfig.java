/*
 * Reads boolean switches from the AB test service and strings from the config service, and
 * registers config change listeners.
 */
package com.valdanor.pinduoduo.glide.config;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;

/**
 * 配置与 AB 实验的读取封装
 */
public class GlideConfig {

    public static boolean getBooleanConfig(String key, boolean def) {
        // An empty key returns def without querying the AB test service.
        if (TextUtils.isEmpty(key)) {
            return def;
        }
        return AbTestManager.getAbTest().isFlowControl(key, def);
    }

    public static String getStringConfig(String key, String def) {
        if (TextUtils.isEmpty(key)) {
            return def;
        }
        return ConfigServiceProxy.getInstance().getConfiguration(key, def);
    }

    public static void addConfigListener(String key, ConfigChangeListener proxyListener) {
        // An empty key or a null listener is ignored without any error, and nothing is registered.
        if (TextUtils.isEmpty(key) || proxyListener == null) {
            return;
        }
        ConfigServiceProxy.getInstance().registerListener(key, proxyListener);
    }
}
