/*
 * Declares the status queries that one ROM-specific permission checker must answer. Most queries
 * return an int per context, and two return maps of status by name. PermissionCheckHelper picks
 * one implementation and treats a status of 1 as allowed.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IPermissionChecker {

    /**
     * Source-only marker, dropped at compile time, that tags permission-name strings and status
     * maps.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Permission {
    }

    int getBackgroundPopup(Context context);
    int getLockScreenDisplay(Context context);
    @Permission
    Map<String, Integer> getAllPermissionStatus(Context context);
    @Permission
    Map<String, Integer> getPermissionStatus(Context context, String accurate);

    int getRunBackground(Context context);
    int getAutoStartup(Context context);
    int getBringUpOtherApp(Context context);
    int getOverlay(Context context);
    int getShowWhenLocked(Context context);
    int getBackgroundStartActivity(Context context);
    int getCoarseLocation(Context context);
    int getFineLocation(Context context);
    int getNotification(Context context);
    int getLocationService(Context context);
}
