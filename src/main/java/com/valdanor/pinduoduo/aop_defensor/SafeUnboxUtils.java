package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class SafeUnboxUtils {

    public static long unboxSafely(Long value) {
        return NullUnboxGuard.unboxLong(value);
    }

    public static boolean unboxSafely(Boolean value) {
        return NullUnboxGuard.unboxBoolean(value);
    }
}
