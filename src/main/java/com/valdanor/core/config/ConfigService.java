package com.valdanor.core.config;

/**
 * 获取配置
 *
 */
public interface ConfigService {

    /**
     * Listen to changes of a configuration item.
     * 配置具体项的变更
     *
     * @param key      configuration key
     * @param listener Call-back
     * @return The result of listener registration
     */
    boolean registerListener(String key, ConfigChangeListener listener);

    /**
     * Static listener registration for a configuration item.
     * 配置具体项的变更
     * @param key            configuration key
     * @param noitfyOnRegist initialization trigger event
     * @param listener       Call-back
     * @return The result of listener registration
     */
    boolean staticRegisterListener(String key, boolean noitfyOnRegist, ConfigChangeListener listener);

    /**
     * Get special config
     * 配置项具体值获取
     *
     * @param key      configuration key
     * @param defValue The default value used when unavailable.
     * @return Configuration value that's retrieved.
     */
    String getConfiguration(String key, String defValue);

    /**
     * Registers a listener that receives configuration file names and checksums.
     */
    void registerConfigStatListener(ConfigStatListener2 configStatListener);

    /**
     * Reports whether configuration was updated in this process; the proxy returns false without a
     * delegate.
     */
    boolean isUpdatedCurrentProcess();
}
