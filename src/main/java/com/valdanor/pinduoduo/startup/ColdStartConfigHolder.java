/*
 * Opens the MMKV store "multi_process_cold_start_config" on first use and returns that same
 * instance on every later call; the synchronized loader stops concurrent first calls from opening
 * it twice.
 */
package com.valdanor.pinduoduo.startup;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;

public class ColdStartConfigHolder {
    private static MmkvSharedPreferences coldStartConfig;

    public static MmkvSharedPreferences getColdStartConfig() {
        return loadColdStartConfig();
    }

    private static synchronized MmkvSharedPreferences loadColdStartConfig() {
        if (coldStartConfig == null) {
            coldStartConfig = MmkvFactory.openFromSource(ConfigType.Startup, "multi_process_cold_start_config", true);
        }

        return coldStartConfig;
    }
}
