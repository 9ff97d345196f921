package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class SafeUnbox {

    public static boolean booleanValue(Boolean value) {
        return NullUnboxGuard.unboxBoolean(value);
    }
}
