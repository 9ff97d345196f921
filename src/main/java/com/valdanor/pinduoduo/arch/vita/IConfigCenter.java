/*
 * Abstracts a configuration source: string configs and experiment values looked up by key with a
 * caller default, boolean gray and flow-control switches, and listener registration for per-key
 * changes.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface IConfigCenter {
    String getConfiguration(String key, String defaultValue);

    boolean getConsistentGrayValue(String key, boolean defaultValue);

    String getExpValue(String key, String defaultValue);
    boolean isFlowControl(String key, boolean defaultValue);

    boolean isConfigUpdatedCurrentProcess();

    boolean registerConfigListener(String configKey,
                                   boolean includeChildKey,
                                   ConfigListener configListener);

    interface ConfigListener {
        void onConfigChanged(String key, String value);
    }
}
