/*
 * Keeps efix state in a multi-process key-value store named "efix". It stores the installed patch
 * version, and per-version flags for whether a load was recorded and whether the main process
 * skipped applying it. The installed-version key contains the build timestamp, so a new app build
 * reads version 0 until it stores one. clearStaleKeys removes both kinds of per-version flag for
 * every version and leaves the installed version.
 */
package com.android.efix;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.mmkv.config.ConfigType;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.MmkvBuilder;
import com.valdanor.pinduoduo.mmkv.MmkvFactory.ProcessMode;

public class EfixMmkv {

    // 持久化补丁版本号
    private static final String installedVersionKey = "p_installed_version_" + AppBuildConfig.buildTimestamp;
    private static final MmkvSharedPreferences store = new MmkvBuilder(ConfigType.Web, "efix").enableNamespace().setProcessMode(ProcessMode.multiProcess).build();

    public static MmkvSharedPreferences getStore() {
        return store;
    }

    public static void setInstalledVersion(long version) {
        Logger2.info("EfixMmkv", "setInstalledVersion v: %s.", version);
        store.putLong(installedVersionKey, version);
    }

    public static long getInstalledVersion() {
        // Returns 0 when nothing was stored under this build's key.
        return store.getLong(installedVersionKey, 0);
    }

    public static boolean hasRecordedLoad(long version) {
        // Flag keys embed the version, e.g. version 12 gives "has_record_load_v_12", so flags for
        // different versions stay separate.
        return store.getBoolean("has_record_load_v_" + version, false);
    }

    public static void setRecordedLoad(long version) {
        Logger2.info("EfixMmkv", "setRecordLoad v: %s.", version);
        store.putBoolean("has_record_load_v_" + version, true);
    }

    /**
     * 记录本次在主进程未应用的标志
     *
     * @param version 当前加载的补丁版本
     */
    public static void setMainProcessNotApply(long version) {
        Logger2.info("EfixMmkv", "setMainProcessNotApply v: %s.", version);
        store.putBoolean("efix_main_pro_not_apply_v_" + version, true);
    }

    /**
     * @param version 当前加载的补丁版本
     * @return 本次在主进程未应用
     */
    public static boolean isMainProcessNotApply(long version) {
        return store.getBoolean("efix_main_pro_not_apply_v_" + version, false);
    }

    public static void clearStaleKeys() {
        String[] keys = store.allKeys();
        // A null key list is treated as nothing to clear.
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key != null && key.startsWith("efix_main_pro_not_apply_v_")) {
                Logger2.info("EfixMmkv", "clear key: " + key);
                store.remove(key);
            }
            if (key != null && key.startsWith("has_record_load_v_")) {
                Logger2.info("EfixMmkv", "clear key: " + key);
                store.remove(key);
            }
        }
    }

}
