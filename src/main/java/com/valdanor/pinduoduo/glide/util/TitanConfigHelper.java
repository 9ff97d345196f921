/*
 * Lazily caches two process-wide values from one load. getCdnConfig returns the current process
 * name. isTitanEnabled returns SafeCollections.isEnabled for "titan" and that name. Either getter
 * triggers loadTitanConfig on first use, and later calls return the cached values.
 */
package com.valdanor.pinduoduo.glide.util;

import com.valdanor.basiccomponent.cdn.util.ProcessUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class TitanConfigHelper {
    private static boolean titanEnabled = false;
    private static boolean initialized = false;

    /**
     * Null until loaded; if the process name comes back null, each getCdnConfig call loads again.
     */
    private static String cdnConfig = null;

    public static boolean isTitanEnabled() {
        if (initialized) {
            return titanEnabled;
        }
        loadTitanConfig();
        return titanEnabled;
    }

    public static String getCdnConfig() {
        String localCdnConfig = cdnConfig;
        if (localCdnConfig != null) {
            return localCdnConfig;
        } else {
            loadTitanConfig();
            return cdnConfig;
        }
    }

    private static void loadTitanConfig() {
        // "titan" in the titan process, which keeps its own image disk cache.
        cdnConfig = ProcessUtil.getProcessName();
        titanEnabled = SafeCollections.isEnabled(
                "titan",
                cdnConfig
        );
        // Marks the flag as loaded even when the process name is null, so isTitanEnabled stops
        // reloading.
        initialized = true;
    }
}
