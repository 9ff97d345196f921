package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the SafeCollections calls that some callers use.
 */
public class HashUtils {

    public static int hashCode(Object receiver) {
        return SafeCollections.hashCode(receiver);
    }
}
