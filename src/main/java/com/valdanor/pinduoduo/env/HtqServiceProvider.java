/*
 * Lazily builds one process-wide provider and hands out its HtqConfig. The config is made by
 * reflection from configClass when that is set. If no instance results, callers get a
 * FallbackHtqConfig whose support flag is true.
 */
package com.valdanor.pinduoduo.env;

import android.util.Log;

import com.valdanor.pinduoduo.env.api.HtqConfig;

public class HtqServiceProvider {

    private static volatile HtqServiceProvider instance;

    private HtqConfig cachedConfig;

    private Class<? extends HtqConfig> configClass;

    public static HtqConfig getConfig() {
        // Double-checked locking on the volatile instance ensures only one provider is ever
        // created.
        if (null == instance) {
            synchronized (HtqServiceProvider.class) {
                if (null == instance) {
                    instance = new HtqServiceProvider();
                }
            }
        }
        return instance.resolveConfig();
    }

    private HtqConfig resolveConfig() {
        if (null != cachedConfig) {
            return cachedConfig;
        } else {
            HtqConfig config = createConfig();
            // A null result is cached as null, so the next call tries createConfig again and
            // returns a new fallback each time.
            cachedConfig = config;
            return cachedConfig == null ? new FallbackHtqConfig() : cachedConfig;
        }
    }

    private HtqConfig createConfig() {
        if (null != configClass) {
            try {
                return configClass.newInstance();
            } catch (Exception e) {
                Log.e("SupportHtqService", String.valueOf(e));
                return null;
            }
        } else {
            return null;
        }
    }

    private HtqServiceProvider() {
    }

    static class FallbackHtqConfig implements HtqConfig{
        @Override
        public boolean isSupportEnabled() {
            return true;
        }
    }
}
