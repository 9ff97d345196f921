package com.valdanor.pinduoduo.permission.checker.rom;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

/**
 * Same answers as AndroidQPermissionChecker: 3 for settings it cannot read, 1 where the setting is
 * assumed granted.
 */
public class LegacyPermissionChecker extends BasePermissionChecker {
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
        // API 29 and above report the lock-screen state as unknown. Older releases report it as
        // allowed (1).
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
