package com.valdanor.foundation.basekit.application;

import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;

/**
 * Stage timeouts of the startup component, read from remote config by load(). Until then, and for
 * a value that is missing or not a positive number, the defaults apply.
 */
public class StartupTimeoutConfig {
    private static final long DEFAULT_COMPLETE_TIMEOUT_MILLIS = 15000L;
    private static final long DEFAULT_IDLE_TIMEOUT_MILLIS = 3000L;
    private static final long DEFAULT_USER_IDLE_TIMEOUT_MILLIS = 10000L;

    private static volatile long completeTimeoutMillis = DEFAULT_COMPLETE_TIMEOUT_MILLIS;
    private static volatile long idleTimeoutMillis = DEFAULT_IDLE_TIMEOUT_MILLIS;
    private static volatile long userIdleTimeoutMillis = DEFAULT_USER_IDLE_TIMEOUT_MILLIS;

    public static void load() {
        completeTimeoutMillis = read("startup.complete_timeout_millis", DEFAULT_COMPLETE_TIMEOUT_MILLIS);
        idleTimeoutMillis = read("startup.idle_timeout_millis", DEFAULT_IDLE_TIMEOUT_MILLIS);
        userIdleTimeoutMillis = read("startup.user_idle_timeout_millis", DEFAULT_USER_IDLE_TIMEOUT_MILLIS);
    }

    private static long read(String key, long defaultValue) {
        long value = NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration(key, String.valueOf(defaultValue)));
        return value > 0 ? value : defaultValue;
    }

    /**
     * Longest wait for the home page to render before the start stage is given anyway.
     */
    public static long getCompleteTimeoutMillis() {
        return completeTimeoutMillis;
    }

    /**
     * Time from the start stage to the idle stage.
     */
    public static long getIdleTimeoutMillis() {
        return idleTimeoutMillis;
    }

    /**
     * Time from the idle stage to the complete (user idle) stage.
     */
    public static long getUserIdleTimeoutMillis() {
        return userIdleTimeoutMillis;
    }
}
