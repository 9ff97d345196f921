package com.valdanor.pinduoduo.basekit.log;

import com.valdanor.core.log.Logger2;

/**
 * Debug logging, written only while isDebug is on (NewAppConfig sets it for debuggable builds).
 * Errors are always written.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    public static boolean isDebug;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Logger2.debug(tag, msg);
        }
    }

    public static void e(String msg) {
        Logger2.error(TAG, msg);
    }
}
