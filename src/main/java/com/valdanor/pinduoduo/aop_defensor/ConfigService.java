/*
 * Contract for a configuration source: string and boolean lookups with caller defaults, per-key
 * change listeners, an initialization flag, and a logging hook.
 */
package com.valdanor.pinduoduo.aop_defensor;

public interface ConfigService {

    interface ConfigChangeListener {
        void onConfigStatChange(String key, String value);
    }

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * 注册监听
     */
    void registerConfigListener(String key, ConfigChangeListener listener);

    void log(int level, String format, Throwable error);

    /**
     * 配置中心是否初始化完成
     */
    boolean isInitialized();
}
