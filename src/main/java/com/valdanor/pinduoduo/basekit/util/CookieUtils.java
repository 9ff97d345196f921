package com.valdanor.pinduoduo.basekit.util;

import android.webkit.CookieManager;

import com.valdanor.core.log.Logger2;

public class CookieUtils {
    /** Removes every web view cookie. */
    public static void clearCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Exception e) {
            // CookieManager throws when no web view provider is installed.
            Logger2.error("CookieUtils", "clearCookies error: %s", e.getMessage());
        }
    }
}
