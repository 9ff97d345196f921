/*
 * Holds a parsed migration map read from the "pmm.pmm_migrate_map" config entry, which defaults to
 * an empty string. The map is loaded when the class initializes and reloaded through a config
 * listener whenever that key changes, replacing the shared static config each time.
 */
package com.valdanor.pinduoduo.pmm.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.List;

public class PMMTransferUtil {
    /**
     * JSON keys "400" and "502" bind to a list of longs and a list of strings respectively.
     */
    static class PMMTransferConfig {
        @SerializedName("400")
        List<Long> customReportList;

        @SerializedName("502")
        List<String> errorReportList;
    }

    /**
     * Reassigned as a whole on each load rather than modified in place.
     */
    private static PMMTransferConfig config;

    static {
        loadConfig();
        ConfigServiceProxy.getInstance().registerListener("pmm.pmm_migrate_map", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String prevValue, String value) {
                // Reloads only when the change concerns the migrate-map key.
                if (TextUtils.equals(key, "pmm.pmm_migrate_map")) {
                    reloadConfig();
                }
            }
        });
    }


    static void reloadConfig() {
        loadConfig();
    }

    private static void loadConfig() {
        String configStr = ConfigServiceProxy.getInstance().getConfiguration("pmm.pmm_migrate_map", "");
        Logger2.info("PddReport.PMMTransferUtil", "parsePMMTransferConfig, configStr:" + configStr);
        config = JSONFormatUtils.fromJson(configStr, PMMTransferConfig.class);
    }

}
