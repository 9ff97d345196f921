package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class ThrowableUtils {

    public static String stackTraceOf(Throwable t) {
        return SafeCollections.getStackTraceString(t);
    }
}
