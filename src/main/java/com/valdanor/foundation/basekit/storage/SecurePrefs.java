/*
 * Static accessors for a few identifiers kept in the "app_secure" MMKV store. The store is opened
 * on first use and cached in a static field. Reads of missing values return an empty string.
 */
package com.valdanor.foundation.basekit.storage;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvSharedPreferences;

public class SecurePrefs {
    private static MmkvSharedPreferences prefs;

    static MmkvSharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = MmkvFactory.open("app_secure", true);
        }
        return prefs;
    }

    public static String getPddId() {
        return getPrefs().getString("pdd_id", "");
    }

    public static void setPddId(String pddId) {
        getPrefs().putString("pdd_id", pddId);
    }

    public static String getApiUid() {
        return getPrefs().getString("api_uid", "");
    }
}
