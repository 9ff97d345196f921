package com.valdanor.pinduoduo.aop_defensor;

import java.io.File;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class Logger {

    public static boolean exists(File file) {
        return SafeCollections.exists(file);
    }

    public static String getErrorMessage(Throwable t) {
        return SafeCollections.getMessage(t);
    }
}
