package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the PrimitiveParser calls that some callers use.
 */
public class SafeParser {

    public static boolean parseBoolean(String value) {
        return PrimitiveParser.parseBoolean(value);
    }
}
