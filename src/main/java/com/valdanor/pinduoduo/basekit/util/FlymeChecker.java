package com.valdanor.pinduoduo.basekit.util;

import android.os.Build;

/**
 * Flyme shows its name in the build display id.
 */
public class FlymeChecker {
    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }
}
