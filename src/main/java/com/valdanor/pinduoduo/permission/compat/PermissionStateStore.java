/*
 * Persists one status string per permission area (ct, stg, loc) in the "permission" store from
 * MmkvFactory, under keys is_ct_enabled, is_stg_enabled and is_loc_enabled. The three methods
 * share the same logic and differ only in the key. The same call can either read or write, so
 * callers pick the mode with the first argument.
 */
package com.valdanor.pinduoduo.permission.compat;

import android.text.TextUtils;

import com.valdanor.pinduoduo.mmkv.MmkvFactory;

// When isReadState is false the stored value is returned ("0" if unset);
// otherwise "1" or "2" is stored depending on targetValue.
public class PermissionStateStore {
    /**
     * In read mode targetValue is ignored. Example: getCtState(true, false) stores and returns
     * "2", and a later getCtState(false, true) returns that "2".
     */
    public static String getCtState(boolean isReadState, boolean targetValue) {
        if (!isReadState) {
            String result = MmkvFactory.open("permission", true).getString("is_ct_enabled", "");
            // A missing or empty value is written back as "0", so an unset key reads as "0" on
            // every later call too.
            if (TextUtils.isEmpty(result)) {
                MmkvFactory.open("permission", true).putString("is_ct_enabled", "0").apply();

                return "0";
            } else {
                return result;
            }
        } else {
            if (!targetValue) {
                MmkvFactory.open("permission", true).putString("is_ct_enabled", "2").apply();

                return "2";
            } else {
                MmkvFactory.open("permission", true).putString("is_ct_enabled", "1").apply();

                return "1";
            }
        }
    }

    /**
     * Same logic as getCtState, on the is_stg_enabled key.
     */
    public static String getStgState(boolean isReadState, boolean targetValue) {
        if (!isReadState) {
            String result = MmkvFactory.open("permission", true).getString("is_stg_enabled", "");
            if (TextUtils.isEmpty(result)) {
                MmkvFactory.open("permission", true).putString("is_stg_enabled", "0").apply();

                return "0";
            } else {
                return result;
            }
        } else {
            if (!targetValue) {
                MmkvFactory.open("permission", true).putString("is_stg_enabled", "2").apply();

                return "2";
            } else {
                MmkvFactory.open("permission", true).putString("is_stg_enabled", "1").apply();

                return "1";
            }
        }
    }

    /**
     * Same logic as getCtState, on the is_loc_enabled key.
     */
    public static String getLocState(boolean isReadState, boolean targetValue) {
        if (!isReadState) {
            String result = MmkvFactory.open("permission", true).getString("is_loc_enabled", "");
            if (TextUtils.isEmpty(result)) {
                MmkvFactory.open("permission", true).putString("is_loc_enabled", "0").apply();

                return "0";
            } else {
                return result;
            }
        } else {
            if (!targetValue) {
                MmkvFactory.open("permission", true).putString("is_loc_enabled", "2").apply();

                return "2";
            } else {
                MmkvFactory.open("permission", true).putString("is_loc_enabled", "1").apply();

                return "1";
            }
        }
    }
}
