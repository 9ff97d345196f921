package com.valdanor.pinduoduo.apm.looper;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

/**
 * Verbose log of the looper monitor, written only once init(true) turned it on.
 */
public class Logger2 {
    private static volatile boolean enabled;

    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String format, Object... args) {
        if (!enabled) {
            return;
        }
        ApmLogger.debug(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }
}
