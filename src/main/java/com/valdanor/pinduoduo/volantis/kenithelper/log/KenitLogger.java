package com.valdanor.pinduoduo.volantis.kenithelper.log;

import com.valdanor.core.log.Logger2;

/**
 * Logging of the Kenit helpers.
 */
public class KenitLogger {
    public static void log(String tag, String msg) {
        Logger2.i(tag, "%s", msg);
    }
}
