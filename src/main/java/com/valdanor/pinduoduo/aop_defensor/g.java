package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class g {

    public static boolean a(Boolean value) {
        return NullUnboxGuard.unboxBoolean(value);
    }

    public static int a(Integer value) {
        return NullUnboxGuard.unboxInteger(value);
    }

    public static long a(Long value) {
        return NullUnboxGuard.unboxLong(value);
    }
}
