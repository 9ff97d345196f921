package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class SafeUnboxing {

    public static float floatValue(Float value) {
        return NullUnboxGuard.unboxFloat(value);
    }

    public static long longValue(Long value) {
        return NullUnboxGuard.unboxLong(value);
    }

    public static boolean unbox(Boolean value) {
        return NullUnboxGuard.unboxBoolean(value);
    }
}
