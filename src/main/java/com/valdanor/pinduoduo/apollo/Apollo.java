package com.valdanor.pinduoduo.apollo;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;

/**
 * A/B switches and config values, from the app's A/B and config services.
 */
public class Apollo {
    private static final Apollo INSTANCE = new Apollo();

    public static Apollo getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(String key, boolean defaultValue) {
        return AbTestManager.getBoolean(key, defaultValue);
    }

    public String getConfiguration(String key, String defaultValue) {
        return ConfigServiceProxy.getInstance().getConfiguration(key, defaultValue);
    }
}
