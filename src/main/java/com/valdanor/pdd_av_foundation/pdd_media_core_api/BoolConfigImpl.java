package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * Registered through ImplRegistry.boolConfigImpl and read only via BoolConfigShell.getFlag.
 */
public interface BoolConfigImpl {

    /**
     * @param key          参数key
     * @param defaultValue 默认值
     * @return 参数value
     */
    boolean getFlag(String key, boolean defaultValue);
}
