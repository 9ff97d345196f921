package com.valdanor.pinduoduo.upgrade.log;

/**
 * Logging of the upgrade component.
 */
public class Logger {
    public static void i(String tag, String msg) {
        com.valdanor.core.log.Logger.i(tag, msg);
    }
}
