/*
 * Overrides a handful of checks with constant codes: 3 for auto-start, bringing up other apps and
 * showing when locked, and 1 for location. Background activity starts give 3 from Android Q onward
 * and 1 on older releases; every other check comes from BasePermissionChecker.
 */
package com.valdanor.pinduoduo.permission.checker.rom;

import android.content.Context;
import android.os.Build;

import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

/**
 * 基本的PermissionChecker
 */
public class BasicPermissionChecker extends BasePermissionChecker {
    @Override
    public int getBackgroundStartActivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public int getAutoStartup(Context context) {
        return 3;
    }

    @Override
    public int getBringUpOtherApp(Context context) {
        return 3;
    }

    @Override
    public int getShowWhenLocked(Context context) {
        return 3;
    }

    @Override
    public int getLocationService(Context context) {
        return 1;
    }
}
