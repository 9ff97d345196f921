package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * Registered through ImplRegistry.expConfigImpl and needs a no-arg constructor for newInstance.
 */
public interface ExpConfigImpl {

    /**
     *
     * @param key 参数key
     * @param defaultValue 默认值
     * @return 参数value
     */
    String getConfig(String key, String defaultValue);

}
