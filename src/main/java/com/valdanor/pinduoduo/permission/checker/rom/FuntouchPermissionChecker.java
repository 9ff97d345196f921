/*
 * Reports overlay and lock-screen permission states on Funtouch-style systems by reading
 * permission-manager content providers, and returns fixed codes for the remaining checks. Below
 * Android P the overlay checks and the lock check first call resolveVendorProvider to learn which
 * provider package is installed. It probes PackageManager once and keeps the answer in
 * cachedVendorType for later calls on the same instance. Every provider read goes through
 * queryProviderPermission, which turns one column of the first row into 1, 2 or 3. From Android P
 * upward, overlay checks use platform APIs instead, while the lock check always queries the vivo
 * provider.
 */
package com.valdanor.pinduoduo.permission.checker.rom;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.checker.BasePermissionChecker;

/**
 * Funtouch的权限检查
 */
public class FuntouchPermissionChecker extends BasePermissionChecker {

    private static final String VIVO_CONTENT_URI = "content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action";
    private static final String VIVO_FLOAT_WINDOW_URI = "content://com.vivo.permissionmanager.provider.permission/float_window_apps";
    private static final String IQOO_CONTENT_URI = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";
    /**
     * Selection that filters provider rows to the package passed as the single selection argument.
     */
    private static final String EXTRA_FAKE = "pkgname = ?";

    /**
     * Vendor kinds, ordered so that resolveVendorProvider can compare them with < and >: unknown,
     * plain Funtouch, iQOO provider present, vivo provider present.
     */
    private static final int VENDOR_UNKNOWN = -1;
    private static final int VENDOR_FUNTOUCH = 0;
    private static final int VENDOR_FUNTOUCH_IQOO = 1;
    private static final int VENDOR_FUNTOUCH_VIVO = 2;

    /**
     * Holds -1 until a probe succeeds; after that it holds 0, 1 or 2 and is never probed again.
     */
    private int cachedVendorType = VENDOR_UNKNOWN;

    @Override
    public int getOverlay(Context context) {
        // From Android P the platform answer is used: overlay allowed gives 1, not allowed gives
        // 2, and a thrown exception gives 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                boolean result = Settings.canDrawOverlays(context.getApplicationContext());
                return result ? 1 : 2;
            } catch (Exception e) {
                Logger2.e("PermissionChecker", "FuntouchPermissionChecker.checkOverlay: " + SafeCollections.getMessage(e), e);
                return 3;
            }
        } else {
            String packageName = SafeCollections.getPackageName(context);
            String[] arg = new String[]{packageName};
            int result = 3;
            int vendorType = resolveVendorProvider(context);
            switch (vendorType) {
                // Unknown or plain Funtouch vendor: try the vivo table first, then the iQOO one;
                // if both give 3, the result is 1.
                default:
                    result = queryProviderPermission(context, VIVO_FLOAT_WINDOW_URI, EXTRA_FAKE, arg, "currentmode", 0);
                    if (result == 3) {
                        // The iQOO table is read through the column "currentlmode", not
                        // "currentmode" as in the vivo table.
                        int sub = queryProviderPermission(context, IQOO_CONTENT_URI, EXTRA_FAKE, arg, "currentlmode", 0);
                        if (sub != 3) {
                            result = sub;
                        } else {
                            result = 1;
                        }
                    }
                    break;
                case VENDOR_FUNTOUCH_IQOO:
                    result = queryProviderPermission(context, IQOO_CONTENT_URI, EXTRA_FAKE, arg, "currentlmode", 0);
                    break;
                case VENDOR_FUNTOUCH_VIVO:
                    result = queryProviderPermission(context, VIVO_FLOAT_WINDOW_URI, EXTRA_FAKE, arg, "currentmode", 0);
                    break;
            }
            return result;
        }
    }

    @Override
    public int checkOverlayForPackage(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Same mapping as getOverlay below P, but applied to the given package instead of the
            // caller's own.
            return checkByAppOpsForPackage(context, packageName, 24);
        } else {
            String[] arg = new String[]{packageName};
            int result = 3;
            // content://com.vivo.permissionmanager.provider.permission/float_window_apps
            int vendorType = resolveVendorProvider(context);
            switch (vendorType) {
                default:
                    result = queryProviderPermission(context, VIVO_FLOAT_WINDOW_URI, EXTRA_FAKE, arg, "currentmode", 0);
                    // fall back to the iQOO provider when the vivo one gives no answer
                    if (result == 3) {
                        int sub = queryProviderPermission(context, IQOO_CONTENT_URI, EXTRA_FAKE, arg, "currentlmode", 0);
                        if (sub != 3) {
                            result = sub;
                        } else {
                            result = 1;
                        }
                    }
                    break;
                case VENDOR_FUNTOUCH_IQOO:
                    result = queryProviderPermission(context, IQOO_CONTENT_URI, EXTRA_FAKE, arg, "currentlmode", 0);
                    break;
                case VENDOR_FUNTOUCH_VIVO:
                    result = queryProviderPermission(context, VIVO_FLOAT_WINDOW_URI, EXTRA_FAKE, arg, "currentmode", 0);
                    break;
            }
            return result;
        }
    }

    @Override
    public int getShowWhenLocked(Context context) {
        return checkLockEnableForPackage(context, SafeCollections.getPackageName(context));
    }

    @Override
    public int checkLockEnableForPackage(Context context, String packageName) {
        String[] arg = new String[]{packageName};
        // From Android P the vivo lock-screen table is queried without probing the vendor, so a
        // device without it gets 3 from queryProviderPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return queryProviderPermission(context, VIVO_CONTENT_URI, EXTRA_FAKE, arg, "currentstate", 0);
        } else { // under Android 9
            int vendorType = resolveVendorProvider(context);
            if (vendorType == VENDOR_FUNTOUCH_VIVO) {
                return queryProviderPermission(context, VIVO_CONTENT_URI, EXTRA_FAKE, arg, "currentstate", 0);
            } else { // VENDOR_FUNTOUCH_IQOO will reach here
                return 1;
            }
        }
    }

    @Override
    public int checkRelateStartEnableForPackage(Context context, String packageName) {
        return 3;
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
    public int getBackgroundStartActivity(Context context) {
        return 3;
    }

    @Override
    public int getLocationService(Context context) {
        return 1;
    }

    /**
     * Returns 1 when targetColumn in the first matching row equals targetStateValue, 2 when it
     * holds any other value, and 3 when the cursor is null or empty or anything throws. Every
     * caller passes 0, so with currentmode = 0 the result is 1 and with currentmode = 1 it is 2.
     */
    private int queryProviderPermission(Context context, String contentUriString, String selection, String[] selectionArgs, String targetColumn, int targetStateValue) {
        Uri contentUri = Uri.parse(contentUriString);
        int result = 3;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(contentUri, null, selection, selectionArgs, null);
            if (cursor != null) {
                // Only the first row is read; further rows for the same package are ignored.
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(targetColumn);
                    int state = cursor.getInt(index);
                    if (state == targetStateValue) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.e("PermissionChecker", "FuntouchPermissionChecker.checkByContentResolver: " + SafeCollections.getMessage(e), e);
            result = 3;
        } finally {
            // Closed in finally so the cursor is released on the exception path as well.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private int resolveVendorProvider(Context context) {
        // A cached 0, 1 or 2 is reused; -1 is not cached, so a null context or package manager
        // leads to a new probe on the next call.
        if (cachedVendorType > VENDOR_UNKNOWN) {
            return cachedVendorType;
        }
        if (context == null) {
            return VENDOR_UNKNOWN;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return VENDOR_UNKNOWN;
        }
        try {
            // A package that is not installed makes getPackageInfo throw; the empty catch leaves
            // the cache unchanged and moves on to the next probe.
            PackageInfo pi = pm.getPackageInfo("com.vivo.permissionmanager", PackageManager.GET_PROVIDERS);
            if (pi != null && pi.providers != null) {
                for (ProviderInfo info : pi.providers) {
                    if (TextUtils.equals(info.authority, "com.vivo.permissionmanager.provider.permission")) {
                        cachedVendorType = VENDOR_FUNTOUCH_VIVO;
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        try {
            // Only probed when the vivo authority was not found, so vivo takes priority when both
            // providers exist.
            if (cachedVendorType < VENDOR_FUNTOUCH_VIVO) {
                PackageInfo pi = pm.getPackageInfo("com.iqoo.secure", PackageManager.GET_PROVIDERS);
                if (pi != null && pi.providers != null) {
                    for (ProviderInfo info : pi.providers) {
                        if (TextUtils.equals(info.authority, "com.iqoo.secure.provider.secureprovider")) {
                            cachedVendorType = VENDOR_FUNTOUCH_IQOO;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Neither authority was found, so the type is fixed at plain Funtouch, which the overlay
        // checks send to the try-both default branch.
        if (cachedVendorType < VENDOR_FUNTOUCH_IQOO) {
            cachedVendorType = VENDOR_FUNTOUCH;
        }
        return cachedVendorType;
    }

}
