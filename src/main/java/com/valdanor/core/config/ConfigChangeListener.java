package com.valdanor.core.config;

/**
 * Configuration changed events call-backs
 * 配置回调
 *
 */
public interface ConfigChangeListener {

    /**
     * Called when a configuration item changes.
     *
     * @param key      configuration key
     * @param previous value before change.
     * @param current  Changed value.
     */
    void onConfigChanged(String key, String previous, String current);

}
