/*
 * Static error-logging entry point that takes a message and a throwable, next to a static logging
 * switch.
 */
package com.valdanor.foundation.basekit.toast.log;

/**
 * Internal logging helper.
 */
public class ToastLog {
    private static boolean loggingEnabled;

    public static void logError(String msg, Throwable tr) {
    }

}
