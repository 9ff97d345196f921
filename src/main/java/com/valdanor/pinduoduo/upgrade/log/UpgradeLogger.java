package com.valdanor.pinduoduo.upgrade.log;

/**
 * Info-level logging of the upgrade component.
 */
public class UpgradeLogger {
    public static void log(String tag, String msg) {
        Logger.i(tag, msg);
    }
}
