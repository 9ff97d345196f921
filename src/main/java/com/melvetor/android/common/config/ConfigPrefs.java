/*
 * Lazily created singleton over an MMKV store named "pdd_config_common". Its constructor migrates
 * a fixed set of keys once from the same-named SharedPreferences file. The getters then read only
 * from MMKV and return "" when a key is absent.
 */
package com.melvetor.android.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

@Deprecated
public class ConfigPrefs {
    private static ConfigPrefs instance;
    /**
     * Field initializers run before the constructor body, so the store is already open when
     * migrateLegacy uses it.
     */
    private final MmkvSharedPreferences prefs = MmkvFactory.open("pdd_config_common", true);
    private ConfigPrefs() { migrateLegacy(); }

    public static ConfigPrefs getInstance() {
        if (instance == null) {
            synchronized (ConfigPrefs.class) {
                if (instance == null) {
                    instance = new ConfigPrefs();
                }
            }
        }
        return instance;
    }

    public MmkvSharedPreferences getPrefs() { return prefs; }

    private static final String MIGRATE_FLAG = "__oksp_migrate__";
    private void migrateLegacy() {
        // The flag is written at the end of the first migration, so every later construction skips
        // the copy.
        if (prefs.containsKey(MIGRATE_FLAG)) return;
        SharedPreferences legacy = legacyPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[]{
                "jsSecureKey___ACCESS_TOKEN__",
                "jsSecureKey___USER_UID__",
                "pdd_id",
                "key_last_user_id",
                "jsSecureKey___LAST_ACCESS_TOKEN__",
                "userAgentString"
        }) {
            // Keys already in MMKV are kept; a key missing from both stores is written as "".
            if (!prefs.contains(key)) {
                editor.putString(key, SafeCollections.getString(legacy, key, ""));
            }
        }
        // The flag goes out in the same apply as the copied keys.
        editor.putBoolean(MIGRATE_FLAG, true).apply();
    }
    private static SharedPreferences legacyPrefs() {
        return NewBaseApplication.getContext().getSharedPreferences(
                "pdd_config_common", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public String getAccessToken() {
        return getPrefs().getString("jsSecureKey___ACCESS_TOKEN__", "");
    }

    public String getUserUid() {
        return getPrefs().getString("jsSecureKey___USER_UID__", "");
    }
}
