package com.valdanor.foundation.uikit;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the web page setup (user agent, cookies) must be left alone because the device
 * has no WebView provider to apply it to.
 */
public class WebEnvChecker {

    public static boolean isSkipCustomization(Context context) {
        if (context == null) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        return pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }
}
