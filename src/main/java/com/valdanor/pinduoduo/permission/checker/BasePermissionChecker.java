/*
 * Reports the state of runtime permissions, the overlay and notification app ops, and a few other
 * app states as integer codes, either for the running app or for a named package. The checks shown
 * here return 1 for granted, 2 for denied and 3 when the state could not be read or is not
 * tracked. Below Android 6.0 many checks answer 1 or 3 directly without asking the system. Single
 * checks funnel into checkSelfPermission, checkPackagePermission or the two reflective AppOps
 * helpers, and getAllPermissionStatus and getPermissionStatus gather them into ordered maps keyed
 * by snake_case names.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BasePermissionChecker implements IPermissionChecker {
    @Override
    public int getOverlay(Context context) {
        // On 6.0+ Settings.canDrawOverlays answers directly; if it throws, the error is logged and
        // control falls through to report 1, not 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Settings.canDrawOverlays(context.getApplicationContext()) ? 1 : 2;
            } catch (Exception e) {
                Logger.e("PermissionChecker", "BasePermissionChecker.checkOverlay: " + SafeCollections.getMessage(e), e);
            }
            return 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 24: AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            return checkByAppOps(context, 24);
        } else {
            return 1;
        }
    }

    public int checkOverlayForPackage(Context context, String packageName) {
        // AppOpsManager exists only from 4.4, so earlier releases report 1 without checking; on
        // 4.4+ the same op code 24 as getOverlay is checked against the uid looked up for
        // packageName instead of this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkByAppOpsForPackage(context, packageName, 24);
        } else {
            return 1;
        }
    }

    /**
     * From 6.0 the permission is read at runtime through checkSelfPermission; earlier releases
     * report 3, and the contacts, calendar and location checks below follow the same pattern.
     */
    public int checkReadPhoneState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        } else {
            return 3;
        }
    }

    public int checkReadContacts(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        } else {
            return 3;
        }
    }

    public int checkReadContactsForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPackagePermission(context, packageName, Manifest.permission.READ_CONTACTS);
        } else {
            return 3;
        }
    }

    public int checkWriteCalendar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
        } else {
            return 3;
        }
    }

    @Override
    public int getFineLocation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            return 3;
        }
    }

    @Override
    public int getCoarseLocation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            return 3;
        }
    }

    /**
     * Unlike the contacts, calendar and location checks, releases below 6.0 report 1 here instead
     * of 3.
     */
    public int checkWriteExternalStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            return 1;
        }
    }

    public int checkWriteExternalStorageForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPackagePermission(context, packageName, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            return 1;
        }
    }

    public int checkReadExternalStorage(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        return checkReadExternalStorageForPackage(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Takes a permission name, not a package, and checks it for the running app: below 6.0 it
     * reports 1, otherwise whatever checkSelfPermission returns. getAllPermissionStatus reuses it
     * for the three READ_MEDIA permissions.
     */
    public int checkReadExternalStorageForPackage(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        return checkSelfPermission(context, permission);
    }

    /**
     * Checks any permission for another installed package through PackageManager; below 6.0 it
     * reports 1.
     */
    public int checkPermissionForPackage(Context context, String packageName, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 1;
        }
        return checkPackagePermission(context, packageName, permission);
    }

    public int checkCamera(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(context, Manifest.permission.CAMERA);
        } else {
            // No runtime permissions here: probe by opening the camera
            try {
                // Camera.open() throws a RuntimeException when the camera cannot be connected,
                // which is reported as 2; the camera is released at once so the probe does not
                // keep holding it.
                android.hardware.Camera.open().release();
                return 1;
            } catch (RuntimeException e) {
                return 2;
            }
        }
    }


    @Override
    public int getNotification(Context context) {
        // Unlike most checks here there is no version branch; any failure is logged and reported
        // as 3.
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 2;
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkNotification: " + SafeCollections.getMessage(e), e);
        }
        return 3;
    }

    public int checkNotificationForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 11: AppOpsManager.OP_POST_NOTIFICATION
            return checkByAppOpsForPackage(context, packageName, 11);
        } else {
            return 1;
        }
    }

    /**
     * Returns the fixed 3 for any input; the method is not final, so a subclass can supply a real
     * check. The same holds for checkLockEnableForPackage and getRunBackground.
     */
    public int checkRelateStartEnableForPackage(Context context, String packageName) {
        return 3;
    }

    public int checkLockEnableForPackage(Context context, String packageName) {
        return 3;
    }

    @Override
    public int getRunBackground(Context context) {
        return 3;
    }

    /**
     * Returns 1 for any package.
     */
    public int checkResidentNotificationForPackage(Context context, String packageName) {
        return 1;
    }

    @Override
    public int getBackgroundPopup(Context context) {
        // Reports whatever checkReadExternalStorage reports: 1 below 6.0, otherwise the storage
        // read permission state of the running app.
        return checkReadExternalStorage(context);
    }

    @Override
    public int getLockScreenDisplay(Context context) {
        return checkReadExternalStorage(context);
    }

    @Override
    public Map<String, Integer> getAllPermissionStatus(Context context) {
        // A LinkedHashMap keeps insertion order, so the logged JSON and any iteration by callers
        // list keys in the order they are put below.
        Map<String, Integer> status = new LinkedHashMap<>();
        SafeCollections.put(status, "float_enable", Integer.valueOf(getOverlay(context)));
        SafeCollections.put(status, "lock_enable", Integer.valueOf(getShowWhenLocked(context)));
        SafeCollections.put(status, "read_phone_state", Integer.valueOf(checkReadPhoneState(context)));
        SafeCollections.put(status, "read_contacts", Integer.valueOf(checkReadContacts(context)));
        SafeCollections.put(status, "write_calendar", Integer.valueOf(checkWriteCalendar(context)));
        SafeCollections.put(status, "access_fine_location", Integer.valueOf(getFineLocation(context)));
        SafeCollections.put(status, "access_coarse_location", Integer.valueOf(getCoarseLocation(context)));
        SafeCollections.put(status, "write_external_storage", Integer.valueOf(checkWriteExternalStorage(context)));
        // On 13+ the single storage key is replaced by three per-media keys, so the map holds one
        // set or the other, never both.
        if (isAndroid13Plus()) {
            SafeCollections.put(status, "read_media_images", Integer.valueOf(checkReadExternalStorageForPackage(context, Manifest.permission.READ_MEDIA_IMAGES)));
            SafeCollections.put(status, "read_media_video", Integer.valueOf(checkReadExternalStorageForPackage(context, Manifest.permission.READ_MEDIA_VIDEO)));
            SafeCollections.put(status, "read_media_audio", Integer.valueOf(checkReadExternalStorageForPackage(context, Manifest.permission.READ_MEDIA_AUDIO)));
        } else {
            SafeCollections.put(status, "read_external_storage", Integer.valueOf(checkReadExternalStorage(context)));
        }

        SafeCollections.put(status, "notification_enable", Integer.valueOf(getNotification(context)));
        SafeCollections.put(status, "resident_notification", Integer.valueOf(getLocationService(context)));
        // The camera key is added on 6.0+, and on older releases only when the named A/B flag is
        // on, which defaults to false; otherwise the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || AbTestManager.getAbTest().isFlowControl("ab_enable_camera_permission_track_lower_than_6_5200", false)) {
            SafeCollections.put(status, "camera", Integer.valueOf(checkCamera(context)));
        }

        Logger.i("PermissionChecker", "BasePermissionChecker.getAllPermissionStatus: " + JSONFormatUtils.toJson(status));
        return status;
    }

    @Override
    public Map<String, Integer> getPermissionStatus(Context context, String packageName) {
        // Builds the same kind of map for another package using the package-aware checks; unlike
        // getAllPermissionStatus it is not logged and has no camera key.
        Map<String, Integer> status = new LinkedHashMap<>();
        SafeCollections.put(status, "relate_start_enable", Integer.valueOf(checkRelateStartEnableForPackage(context, packageName)));
        SafeCollections.put(status, "float_enable", Integer.valueOf(checkOverlayForPackage(context, packageName)));
        SafeCollections.put(status, "lock_enable", Integer.valueOf(checkLockEnableForPackage(context, packageName)));
        SafeCollections.put(status, "read_contacts", Integer.valueOf(checkReadContactsForPackage(context, packageName)));
        SafeCollections.put(status, "write_external_storage", Integer.valueOf(checkWriteExternalStorageForPackage(context, packageName)));
        // The split between media keys and the storage key follows the target SDK of that package,
        // not the compile SDK of this app.
        if (isTargetAbove32(context, packageName)) {
            SafeCollections.put(status, "read_media_images", Integer.valueOf(checkPermissionForPackage(context, packageName, Manifest.permission.READ_MEDIA_IMAGES)));
            SafeCollections.put(status, "read_media_video", Integer.valueOf(checkPermissionForPackage(context, packageName, Manifest.permission.READ_MEDIA_VIDEO)));
            SafeCollections.put(status, "read_media_audio", Integer.valueOf(checkPermissionForPackage(context, packageName, Manifest.permission.READ_MEDIA_AUDIO)));
        } else {
            SafeCollections.put(status, "read_external_storage", Integer.valueOf(checkPermissionForPackage(context, packageName, Manifest.permission.READ_EXTERNAL_STORAGE)));
        }
        SafeCollections.put(status, "notification_enable", Integer.valueOf(checkNotificationForPackage(context, packageName)));
        SafeCollections.put(status, "resident_notification", Integer.valueOf(checkResidentNotificationForPackage(context, packageName)));

        return status;
    }

    /**
     * Maps ContextCompat.checkSelfPermission to 1 or 2 and logs each result; any exception is
     * logged and becomes 3.
     */
    protected int checkSelfPermission(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                Logger.i("PermissionChecker", permission + ": granted");
                return 1;
            } else {
                Logger.i("PermissionChecker", permission + ": denied");
                return 2;
            }
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkSelfPermission: " + SafeCollections.getMessage(e), e);
            return 3;
        }
    }

    /**
     * Any result other than PERMISSION_GRANTED from PackageManager gives 2; an exception gives 3.
     */
    protected int checkPackagePermission(Context context, String packageName, String permission) {
        try {
            int ret = context.getPackageManager().checkPermission(permission, packageName);
            if (ret == PackageManager.PERMISSION_GRANTED) {
                return 1;
            } else {
                return 2;
            }
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkPermission: " + SafeCollections.getMessage(e), e);
            return 3;
        }
    }

    // Calls AppOpsManager.checkOpNoThrow(int, int, String) by reflection
    protected int checkByAppOps(Context context, int opCode) {
        try {
            AppOpsManager appOps = (AppOpsManager) SensitiveApiGuard.getSystemService(context, Context.APP_OPS_SERVICE);
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            // A mode of 0 is AppOpsManager.MODE_ALLOWED and maps to 1. Any other mode, or a null
            // result, maps to 2, and a failed lookup or invocation maps to 3.
            Integer result = (Integer) checkOpNoThrowMethod.invoke(appOps, opCode, Process.myUid(), context.getPackageName());
            return result != null && result == 0 ? 1 : 2;
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkByAppOpsManager: " + SafeCollections.getMessage(e), e);
        }
        return 3;

    }

    protected int checkByAppOpsForPackage(Context context, String packageName, int opCode) {
        try {
            // The uid comes from the package's ApplicationInfo, so a package that isn't installed
            // throws NameNotFoundException here and the check reports 3.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            AppOpsManager appOps = (AppOpsManager) SensitiveApiGuard.getSystemService(context, Context.APP_OPS_SERVICE);
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
            Integer result = (Integer) checkOpNoThrowMethod.invoke(appOps, opCode, applicationInfo.uid, applicationInfo.packageName);
            return result != null && result == 0 ? 1 : 2;
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.checkByAppOpsManager: " + SafeCollections.getMessage(e), e);
        }
        return 3;
    }

    protected boolean isAndroid13Plus() {
        // Both conditions must hold (TIRAMISU is API 33): a 34 device running an app compiled
        // against 33 gives true, while an app compiled against 32 gives false even on a 34 device.
        return AppBuildConfig.compileSdk >= 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    protected boolean isTargetAbove32(Context context, String packageName) {
        // Below 13 the media permissions do not apply, so the answer is false without a package
        // lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        // Starts at 0, so a failed lookup leaves the package counted as targeting below 33. For
        // example, a package targeting 34 on a 33 device gives true, and a missing package gives
        // false.
        int targetSdk = 0;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            targetSdk = ai.targetSdkVersion;
        } catch (Exception e) {
            Logger.e("PermissionChecker", "BasePermissionChecker.isTargetAbove32: " + SafeCollections.getMessage(e), e);
        }

        return targetSdk >= Build.VERSION_CODES.TIRAMISU;
    }
}
