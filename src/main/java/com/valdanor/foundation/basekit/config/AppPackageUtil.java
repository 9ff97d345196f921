/*
 * isDeliverApp compares this class's packageName with AppBuildInfo.packageName; both start equal,
 * so it returns true unless either field is reassigned.
 */
package com.valdanor.foundation.basekit.config;

import android.text.TextUtils;

public class AppPackageUtil {

    /**
     * Package name
     */
    public static String packageName = "com.valdanor.deliver";

    /**
     * Build timestamp
     */
    public static long buildTimestamp;

    private static volatile boolean initialized = false;

    public static boolean isDeliverApp()
    {
        return TextUtils.equals(packageName, AppBuildInfo.packageName);
    }
}
