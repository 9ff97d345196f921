/*
 * Returns fixed status codes for most checks, except lock-screen display, which depends only on
 * the OS level. getShowWhenLocked passes the app's own package to checkLockEnableForPackage, which
 * gives 3 from Android Q upward and 1 below it. Auto-start, bringing up other apps and background
 * activity starts give 3, and location gives 1.
 */
package com.valdanor.pinduoduo.permission.checker.rom;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

public class AndroidQPermissionChecker extends BasePermissionChecker {

    @Override
    public int getShowWhenLocked(Context context) {
        return checkLockEnableForPackage(context, SafeCollections.getPackageName(context));
    }

    @Override
    public int getAutoStartup(Context context) {
        return 3;
    }

    @Override
    public int checkLockEnableForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 3;

        } else {
            return 1;
        }
    }

    @Override
    public int getBringUpOtherApp(Context context) {
        return 3;
    }

    @Override
    public int getBackgroundStartActivity(Context context) {
        return 3;
    }

    @Override
    public int getLocationService(Context context) {
        return 1;
    }

}
