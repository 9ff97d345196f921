package com.valdanor.pinduoduo.aop_defensor;

/**
 * Another name for the PrimitiveParser calls that some callers use.
 */
public class SafeNumber {

    public static int parseInt(String value) {
        return PrimitiveParser.parseInt(value);
    }
}
