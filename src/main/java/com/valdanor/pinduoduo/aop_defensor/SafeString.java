package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the PrimitiveParser / SafeCollections / SafeFormatUtils calls that some callers use.
 */
public class SafeString {

    public static String format(String format, Object... args) {
        return SafeFormatUtils.safeFormat(format, args);
    }

    public static int hashCode(Object receiver) {
        return SafeCollections.hashCode(receiver);
    }

    public static long parseLong(String value) {
        return PrimitiveParser.parseLong(value);
    }
}
