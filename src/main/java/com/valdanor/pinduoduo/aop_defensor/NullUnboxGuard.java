/*
 * Unboxes wrapper values into primitives so that a null does not throw. A non-null value passes
 * through unchanged. A null is passed to CrashDefensorHandler.report with type 101 and a new
 * NullPointerException, then replaced by zero or false. The seven core methods each handle one
 * wrapper type. The later one-line methods only forward to them, so each alias behaves exactly
 * like its core method.
 */
package com.valdanor.pinduoduo.aop_defensor;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * 装箱类型拆箱为空时上报异常并返回默认值，避免空指针崩溃
 */
public class NullUnboxGuard {
    /**
     * Each core method has the same shape. On null the report runs first, and it throws a
     * RuntimeException when AppBuildConfig is not ready; in that case the default value is never
     * returned.
     */
    public static short unboxShort(Short value) {
        if (value != null) {
            return value;
        }
        // The exception is built only to give the handler a stack to log, to match against the
        // blacklist and to upload. This class never throws it.
        CrashDefensorHandler.report(101,
                "Short unboxing throw IllegalArgumentException",
                new NullPointerException("Short unboxing throw IllegalArgumentException"));
        // Zero is the fallback, so the caller cannot tell a null Short from a real 0. The Integer,
        // Long, Float, Double and Byte methods below follow the same rule.
        return 0;
    }

    public static int unboxInteger(Integer value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Integer unboxing throw IllegalArgumentException",
                new NullPointerException("Integer unboxing throw IllegalArgumentException"));
        return 0;
    }

    public static long unboxLong(Long value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Long unboxing throw IllegalArgumentException",
                new NullPointerException("Long unboxing throw IllegalArgumentException"));
        return 0L;
    }

    public static float unboxFloat(Float value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Float unboxing throw IllegalArgumentException",
                new NullPointerException("Float unboxing throw IllegalArgumentException"));
        return 0f;
    }

    public static double unboxDouble(Double value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Double unboxing throw IllegalArgumentException",
                new NullPointerException("Double unboxing throw IllegalArgumentException"));
        return 0d;
    }

    public static byte unboxByte(Byte value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Byte unboxing throw IllegalArgumentException",
                new NullPointerException("Byte unboxing throw IllegalArgumentException"));
        return 0;
    }

    public static boolean unboxBoolean(Boolean value) {
        if (value != null) {
            return value;
        }
        CrashDefensorHandler.report(101,
                "Boolean unboxing throw IllegalArgumentException",
                new NullPointerException("Boolean unboxing throw IllegalArgumentException"));
        // false is the fallback, so a caller that branches on the result takes its false path for
        // a missing Boolean.
        return false;
    }

    /**
     * intValue, unboxInt and unbox(Integer) are interchangeable; each call on null still sends its
     * own report.
     */
    public static int intValue(Integer value) {
        return unboxInteger(value);
    }

    public static int unboxInt(Integer value) {
        return unboxInteger(value);
    }

    public static int unbox(Integer value) {
        return unboxInteger(value);
    }

    public static long unbox(Long value) {
        return unboxLong(value);
    }

    public static boolean unbox(Boolean value) {
        return unboxBoolean(value);
    }

    public static boolean booleanValue(Boolean value) {
        return unboxBoolean(value);
    }

    public static boolean safeBoolean(Boolean value) {
        return unboxBoolean(value);
    }

    public static float toFloat(Float value) {
        return unboxFloat(value);
    }

    public static float safeFloat(Float value) {
        return unboxFloat(value);
    }
}
