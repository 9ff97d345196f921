/*
 * Supplies thread counts for concurrent installs from an AB config keyed by process name. The JSON
 * maps each process name to max_thread and low_pri_thread, and the entry for the current process
 * replaces the default model on first use. Counts of zero or below fall back to two in each
 * getter.
 */
package com.valdanor.pinduoduo.arch.vita.fs.util;

import android.app.PddActivityThread;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class ConcurrentInstallThreadConfig {
    private static final String TAG = "Vita.ConcurrentInstallThreadConfig";
    private static final String CONFIG_KEY = "vita_concurrent_install_thread_config";

    private static final int DEFAULT_THREAD_COUNT = 2;
    private static final int DEFAULT_LOW_PRIORITY_THREAD_COUNT = 2;

    /**
     * Starts with both counts at zero, so without a matching process entry both getters return
     * their defaults.
     */
    private static ThreadCountConfig threadConfig = new ThreadCountConfig();
    private static boolean initialized;

    public static int getMaxThreadCount() {
        int result = getModel().maxThreadCount;
        // For example, {"main":{"max_thread":0}} read in process main gives 2.
        if (result <= 0) {
            result = DEFAULT_THREAD_COUNT;
        }
        Logger2.logI(TAG, "getMaxThreadCount: %s", result);
        return result;
    }

    public static int getLowPriorityThreadCount() {
        int result = getModel().lowPriorityThreadCount;
        if (result <= 0) {
            result = DEFAULT_LOW_PRIORITY_THREAD_COUNT;
        }
        Logger2.logI(TAG, "getLowPriorityThreadCount: %s", result);
        return result;
    }

    public static ThreadCountConfig getModel() {
        // Loaded once and never refreshed, so later AB value changes are not picked up here.
        if (!initialized) {
            loadThreadConfig();
            initialized = true;
        }
        return threadConfig;
    }

    private static void loadThreadConfig() {
        String config = AbTestManager.getValue(CONFIG_KEY, "{}");
        Map<String, ThreadCountConfig> map = JSONFormatUtils.fromJsonWithType(config, new TypeToken<Map<String, ThreadCountConfig>>() {
        });
        if (map == null) {
            map = new HashMap<>();
        }
        String processName = PddActivityThread.currentProcessName();
        // An unknown process name or a failed parse leaves the default model in place.
        ThreadCountConfig temp = SafeCollections.get(map, processName);
        if (temp != null) {
            threadConfig = temp;
        }
    }

    public static class ThreadCountConfig {
        @SerializedName("max_thread")
        private int maxThreadCount;
        @SerializedName("low_pri_thread")
        private int lowPriorityThreadCount;
    }
}
