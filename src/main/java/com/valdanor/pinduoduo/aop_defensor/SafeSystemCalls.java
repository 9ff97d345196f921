/*
 * Guards PackageManager, Display, permission, connectivity and broadcast calls. A null receiver or
 * argument is reported to CrashDefensorHandler with a synthesized NullPointerException. Exceptions
 * from the system call itself are caught and reported. Most methods then fall back to a default: a
 * 60.0 refresh rate, -1, null, or no broadcast. The two PackageManager lookups instead always end
 * in the checked NameNotFoundException, so callers' existing catch blocks still apply.
 * safeGetPackageInfo also checks CrashDefensorHandler.isEnabled(); while that is false, it refuses
 * any package but the app's own and files a privacy report through CrashReporter.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;
import com.valdanor.pinduoduo.aop_defensor.report.CrashReporter;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Defensor hook for system calls
 */
public class SafeSystemCalls {

    /**
     * Failure paths, in order: null manager, empty name, the privacy gate, then the real lookup.
     * Each path ends by throwing NameNotFoundException. The first two and non-not-found system
     * errors go to CrashDefensorHandler. The privacy refusal goes to Logger and CrashReporter
     * instead, and a genuine not-found is not reported at all.
     */
    public static PackageInfo safeGetPackageInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (packageManager == null) {
            CrashDefensorHandler.report(101,
                    "PackageManager.getPackageInfo() due to packageManager is null",
                    new NullPointerException("PackageManager.getPackageInfo() due to packageManager is null"));
            // Thrown without a message, unlike the other throws in this method.
            throw new PackageManager.NameNotFoundException();
        }

        if (TextUtils.isEmpty(packageName)) {
            CrashDefensorHandler.report(101,
                    "PackageManager.getPackageInfo() due to packageName is null",
                    new NullPointerException("PackageManager.getPackageInfo() due to packageName is null"));
            throw new PackageManager.NameNotFoundException("PackageManager.getPackageInfo() due to packageName is null");
        }

        // Other packages may only be queried after privacy has been passed
        if (!CrashDefensorHandler.isEnabled()) {
            // The comparison is an exact match against the running application's package name.
            // That name passes even while the gate is closed.
            if (!TextUtils.equals(packageName, NewBaseApplication.getApplication().getPackageName())) {
                // The exception is built before logging so that its captured stack trace, which
                // shows the querying call site, can go into the privacy report.
                PackageManager.NameNotFoundException e = new PackageManager.NameNotFoundException("intercept PackageManager.getPackageInfo before privacy passed");
                Logger.log("AOP_PRIVACY", e.getMessage());
                Map<String, String> map = new HashMap<>();
                map.put("packageName", packageName);
                map.put("stack", StackTraces.getStackTraceString(e));
                // The report carries the requested name and that stack. The caller then sees an
                // ordinary not-found exception.
                CrashReporter.reportPrivacy("PackageManager.getPackageInfo", map, null);
                throw e;
            }
        }

        try {
            return packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // A genuine not-found is rethrown as a new exception with no report and no cause, so
            // the original message and stack are dropped.
            throw new PackageManager.NameNotFoundException("PackageManager.getPackageInfo() due to Package manager has died");
        } catch (Exception e) {
            // Any other failure from the system call is reported under 105 and converted into the
            // one checked type that callers expect.
            CrashDefensorHandler.report(105,
                    "PackageManager.getPackageInfo() due to Package manager has died", e);
            throw new PackageManager.NameNotFoundException("PackageManager.getPackageInfo() due to Package manager has died");
        }
    }

    /**
     * Uses the same guards and conversions as safeGetPackageInfo but has no privacy gate, so any
     * non-empty name reaches getApplicationInfo.
     */
    public static ApplicationInfo safeGetApplicationInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        if (packageManager == null) {
            CrashDefensorHandler.report(101,
                    "PackageManager.getApplicationInfo() due to packageManager is null",
                    new NullPointerException("PackageManager.getApplicationInfo() due to packageManager is null"));
            throw new PackageManager.NameNotFoundException();
        }

        if (TextUtils.isEmpty(packageName)) {
            CrashDefensorHandler.report(101,
                    "PackageManager.getApplicationInfo() due to packageName is null",
                    new NullPointerException("PackageManager.getApplicationInfo() due to packageName is null"));
            throw new PackageManager.NameNotFoundException("PackageManager.getPackageInfo() due to packageName is null");
        }
        try {
            return packageManager.getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PackageManager.NameNotFoundException("PackageManager.getApplicationInfo() due to Package manager has died");
        } catch (Exception e) {
            CrashDefensorHandler.report(105,
                    "PackageManager.getApplicationInfo() due to Package manager has died", e);
            throw new PackageManager.NameNotFoundException("PackageManager.getApplicationInfo() due to Package manager has died");
        }
    }

    /**
     * Returns 60.0 both for a null display and for a failed call, so callers always receive a
     * usable rate.
     */
    public static float safeGetRefreshRate(Display display) {
        if (display != null) {
            try {
                return display.getRefreshRate();
            } catch (Exception e1) {
                CrashDefensorHandler.report(106,
                        "Display.getDisplayRefreshRate() due to DeadSystemException", e1);
                return 60.0F;
            }
        } else {
            CrashDefensorHandler.report(101,
                    "Display.getDisplayRefreshRate() due to display is null"
                    , new NullPointerException("Display.getDisplayRefreshRate() due to display is null"));
            return 60.0F;
        }
    }

    /**
     * outMetrics is filled in place. On the null paths nothing is written, so callers keep its
     * prior contents.
     */
    public static void safeGetMetrics(Display display, DisplayMetrics outMetrics) {
        if (display != null && outMetrics != null) {
            try {
                display.getMetrics(outMetrics);
            } catch (Exception e1) {
                CrashDefensorHandler.report(106,
                        "Display.getMetrics() due to DeadSystemException", e1);
            }
        } else {
            // When both arguments are null, the message names only the display.
            String msg = (display == null) ? "Display.getMetrics() due to display is null"
                    : "Display.getMetrics() due to metrics is null";
            CrashDefensorHandler.report(101, msg
                    , new NullPointerException(msg));
        }
    }

    /**
     * -1 equals PackageManager.PERMISSION_DENIED, so every failure reads as a denied permission.
     */
    public static int safeCheckSelfPermission(Context context, String permission) {
        if (context != null && permission != null) {
            try {
                return ContextCompat.checkSelfPermission(context, permission);
            } catch (Exception e) {
                CrashDefensorHandler.report(106,
                        "ContextCompat.checkSelfPermission() due to DeadSystemException", e);
                return -1;
            }
        } else {
            String msg = "ContextCompat.checkSelfPermission() due to ";
            // When both arguments are null, the message names only context.
            msg += (context == null)? "context" : "permission";
            msg += " is null";
            CrashDefensorHandler.report(101, msg, new NullPointerException(msg));
            return -1;
        }
    }

    /**
     * null is also what getActiveNetworkInfo returns when there is no active network, so callers
     * see a failure the same way as being offline.
     */
    public static NetworkInfo safeGetActiveNetworkInfo(ConnectivityManager connectivityManager) {
        if (connectivityManager != null) {
            try {
                return connectivityManager.getActiveNetworkInfo();
            } catch (Exception e) {
                CrashDefensorHandler.report(106,
                        "ConnectivityManager.getActiveNetworkInfo() due to DeadSystemException", e);
                return null;
            }
        } else {
            String msg = "ConnectivityManager.getActiveNetworkInfo() due to connectivityManager is null";
            CrashDefensorHandler.report(101, msg, new NullPointerException(msg));
            return null;
        }
    }

    /**
     * Failures are only reported: the broadcast is not sent, and the caller receives no signal.
     */
    public static void safeSendBroadcast(Context context, Intent intent) {
        if (context != null && intent != null) {
            try {
                context.sendBroadcast(intent);
            } catch (Exception e1) {
                CrashDefensorHandler.report(106,
                        "context.sendBroadcast() due to unexpected exception", e1);
                return;
            }
        } else {
            String msg = "context.sendBroadcast() due to context or intent is null";

            CrashDefensorHandler.report(101,
                    msg, new NullPointerException(msg));
        }
    }

    /**
     * Same body as safeSendBroadcast, but it takes an Application parameter instead of a Context.
     */
    public static void safeSendAppBroadcast(Application context, Intent intent) {
        if (context != null && intent != null) {
            try {
                context.sendBroadcast(intent);
            } catch (Exception e1) {
                CrashDefensorHandler.report(106,
                        "context.sendBroadcast() due to unexpected exception", e1);
                return;
            }
        } else {
            String msg = "context.sendBroadcast() due to context or intent is null";

            CrashDefensorHandler.report(101,
                    msg, new NullPointerException(msg));
        }
    }

    /**
     * These aliases forward unchanged. getApplicationInfo still propagates NameNotFoundException
     * from safeGetApplicationInfo.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return safeCheckSelfPermission(context, permission);
    }

    public static ApplicationInfo getApplicationInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return safeGetApplicationInfo(packageManager, packageName, flags);
    }
}
