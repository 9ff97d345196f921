/*
 * Loads the cleanup settings by parsing the JSON stored under "component.vita_clean_config" into a
 * CleanConfig. A built-in JSON text is passed as the default value, and an empty CleanConfig is
 * used when parsing gives null.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.valdanor.pinduoduo.arch.vita.cleaner.CleanConfig;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class CleanConfigUtils {

    public static CleanConfig getCleanConfig() {
        CleanConfig cleanConfig = JSONFormatUtils.fromJson(
                VitaContext.getConfigCenter().getConfiguration(
                        "component.vita_clean_config",
                        "{\"file_threshold\":340,\"target_size\":320,\"active_days\":30,\"cold_start_times\":7,"
                                + "\"days_without_use\":30,\"keep_tags\":[\"so\","
                                + "\"builtInOnly\"],\"clean_tags\":[\"resource\",\"code\"]}"),
                CleanConfig.class);
        // fromJson can return null, for example on a value it cannot parse; callers then get a
        // default-constructed object instead of null.
        if (cleanConfig == null) {
            cleanConfig = new CleanConfig();
        }
        return cleanConfig;
    }
}
