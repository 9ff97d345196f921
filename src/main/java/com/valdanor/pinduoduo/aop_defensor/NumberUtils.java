package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class NumberUtils {

    public static int intValue(Integer value) {
        return NullUnboxGuard.unboxInteger(value);
    }
}
