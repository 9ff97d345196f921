package com.valdanor.pinduoduo.net_base.hera.util;

/**
 * Short text of a failure for records and reports: exception class and message.
 */
public class ErrorUtils {
    public static String toErrorMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null ? "" : ":" + message);
    }
}
