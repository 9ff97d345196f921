/*
 * Collects three developer-related global settings into an ordered map of codes: 1 when the
 * setting is on, 2 when it is off or unreadable, and 3 below Android 4.2, where Settings.Global
 * does not exist. getAllSettingStatus calls the per-setting checks. The development_settings_show
 * entry reuses the enabled check, so both keys carry the same value unless a subclass overrides
 * one.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseSettingChecker implements ISettingChecker {

    @Override
    public Map<String, Integer> getAllSettingStatus(Context context) {
        Map<String, Integer> settingStatusMap = new LinkedHashMap<>();
        SafeCollections.put(settingStatusMap, "development_settings_show", Integer.valueOf(checkDevelopmentSettingsShow(context)));
        SafeCollections.put(settingStatusMap, "development_settings_enabled", Integer.valueOf(checkDevelopmentSettingsEnabled(context)));
        SafeCollections.put(settingStatusMap, "adb_enabled", Integer.valueOf(checkAdbEnabled(context)));
        return settingStatusMap;
    }

    public int checkDevelopmentSettingsShow(Context context) {
        return this.checkDevelopmentSettingsEnabled(context);
    }

    public int checkDevelopmentSettingsEnabled(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 3;
        } else {
            try {
                // Settings.Global.getInt throws when the setting has never been written; that
                // case, like any other failure or any value other than 1, is reported as 2.
                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED) == 1) {
                    return 1;
                }
            } catch (Exception e) {
                ;
            }
            return 2;
        }
    }

    public int checkAdbEnabled(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 3;
        } else {
            try {
                // Same rules as the development check: 1 only for a stored value of 1, and 2 for
                // any other value or failure.
                if(Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED) == 1) {
                    return 1;
                }
            } catch (Exception e) {
            }
            return 2;
        }
    }
}
