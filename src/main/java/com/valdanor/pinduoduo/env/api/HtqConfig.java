package com.valdanor.pinduoduo.env.api;

/**
 * Supplies the support switch read by AppEnv.isSupportEnabled through HtqServiceProvider.
 */
public interface HtqConfig {
    boolean isSupportEnabled();
}
