/*
 * Answers permission queries on MIUI, mostly by reading app-op modes through the inherited
 * checkByAppOps helpers with vendor op codes; below Android M those checks give fixed codes.
 * Lock-screen display and background popup share one flow. Without external-storage read
 * permission they give 2, and on ROM versions under 125 they give the storage result. Otherwise
 * they call AppOpsManager.checkOp by reflection for the calling uid and own package, and
 * mapAppOpResult turns the mode into 1, 2 or 3.
 */
package com.valdanor.pinduoduo.permission.checker.rom;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

import java.lang.reflect.Method;

/**
 * MIUI的权限检查
 */
public class MiuiPermissionChecker extends BasePermissionChecker {
    @Override
    public int getShowWhenLocked(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The own-app check and checkLockEnableForPackage read the same op 10020, the first
            // for this app and the second for a given package.
            return checkByAppOps(context, 10020);
        } else {
            return 3;
        }
    }

    @Override
    public int getAutoStartup(Context context) {
        return 3;
    }

    @Override
    public int checkLockEnableForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkByAppOpsForPackage(context, packageName, 10020);
        } else {
            return 3;
        }
    }

    @Override
    public int getBringUpOtherApp(Context context) {
        return 3;
    }

    @Override
    public int getBackgroundStartActivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkByAppOps(context, 10021);
        } else {
            return 1;
        }
    }

    @Override
    public int getLocationService(Context context) {
        // The comparison is strictly greater than M, so Android M itself gives 3, unlike the >= M
        // checks above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return checkByAppOps(context, 10026);
        } else {
            return 3;
        }
    }

    @Override
    public int checkResidentNotificationForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Reads the same op 10026 as getLocationService, for the given package.
            return checkByAppOpsForPackage(context, packageName, 10026);
        } else {
            return 3;
        }
    }

    // 锁屏显示
    @Override
    public int getLockScreenDisplay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return checkReadExternalStorage(context);
        } else {
            // Any storage result other than 1, including 3, is reported as 2.
            if (checkReadExternalStorage(context) != 1) {
                return 2;
            }
            if (!isMiuiVersionSupported(RomOsUtil.getRomVersion())) {
                // The previous line has just returned 1 here, so unsupported versions normally
                // report 1.
                return checkReadExternalStorage(context);
            }

            try {
                Object appOps = SensitiveApiGuard.getSystemService(context, Context.APP_OPS_SERVICE);
                Method method = appOps.getClass().getMethod("checkOp", int.class, int.class, String.class);
                // Binder.getCallingUid returns this process's own uid when not inside a binder
                // call. Reflection failures, such as a missing checkOp method, land in the catch
                // and give 3.
                int result = (int) method.invoke(appOps, 10035, Binder.getCallingUid(), context.getPackageName());
                Logger2.info("MiuiPermissionChecker", "socialPermission:" + result);
                return mapAppOpResult(result);
            } catch (Throwable throwable) {
                return 3;
            }
        }
    }

    /**
     * Drops the first character and compares the rest as a number with 125. For example, "V125"
     * gives 125 and is supported, while "V12" gives 12 and is not. An empty or null version is
     * rejected before parsing.
     */
    public boolean isMiuiVersionSupported(String currentMIUIVersion) {
        if (TextUtils.isEmpty(currentMIUIVersion)) {
            return false;
        }

        boolean isSupported = true;
        try {
            Logger2.info("MiuiPermissionChecker", "check miui version: " + currentMIUIVersion);
            int miuiVersion = NumberParser.parseInt(currentMIUIVersion.substring(1), 0);
            isSupported = miuiVersion >= 125;
        } catch (Exception e) {
            isSupported = false;
        }
        return isSupported;
    }

    @Override
    public int getBackgroundPopup(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return checkReadExternalStorage(context);
        } else {
            if (checkReadExternalStorage(context) != 1) {
                return 2;
            }
            if (!isMiuiVersionSupported(RomOsUtil.getRomVersion())) {
                return checkReadExternalStorage(context);
            }

            try {
                Object appOps = SensitiveApiGuard.getSystemService(context, Context.APP_OPS_SERVICE);
                Method method = appOps.getClass().getMethod("checkOp", int.class, int.class, String.class);
                // Same flow as getLockScreenDisplay, but it reads op 10034 instead of 10035.
                int result = (int) method.invoke(appOps, 10034, Binder.getCallingUid(), context.getPackageName());
                Logger2.info("MiuiPermissionChecker", "gallaryPermission:" + result);
                return mapAppOpResult(result);
            } catch (Throwable throwable) {
                return 3;
            }
        }
    }

    // maps an app-op mode to 1 (allowed), 2 (denied) or 3 (unknown)
    private int mapAppOpResult(int result) {
        // Modes 0 and 4 map to 1; modes 1, 2, 3 and 5 map to 2; -1 and every other value map to 3.
        switch (result) {
            case 4:
                return 1;
            case 2:
            case 5:
            case 1:
            case 3:
                return 2;
            case 0:
                return 1;
            case -1:
            default:
                return 3;
        }
    }
}
