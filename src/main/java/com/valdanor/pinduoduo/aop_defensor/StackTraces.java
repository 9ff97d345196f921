package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class StackTraces {

    public static String getStackString(Throwable t) {
        return SafeCollections.getStackTraceString(t);
    }

    public static String getStackTraceString(Throwable t) {
        return SafeCollections.getStackTraceString(t);
    }
}
