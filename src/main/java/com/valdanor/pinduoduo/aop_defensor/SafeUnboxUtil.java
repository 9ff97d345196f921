package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the NullUnboxGuard calls that some callers use.
 */
public class SafeUnboxUtil {

    public static long unboxLong(Long value) {
        return NullUnboxGuard.unboxLong(value);
    }
}
