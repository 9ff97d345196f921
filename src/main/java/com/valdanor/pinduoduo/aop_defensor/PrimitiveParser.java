package com.valdanor.pinduoduo.aop_defensor;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * Number parsing that returns 0 instead of throwing. Null or empty input returns 0 without a
 * report, as SafeFormatUtils.safeParseColor does; text that does not parse is reported.
 */
public class PrimitiveParser {

    private static void report(String call, RuntimeException e) {
        CrashDefensorHandler.report(104, call + " throw NumberFormatException", e);
    }

    public static int parseInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            report("Integer.parseInt()", e);
            return 0;
        }
    }

    public static long parseLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            report("Long.parseLong()", e);
            return 0L;
        }
    }

    public static float parseFloat(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            report("Float.parseFloat()", e);
            return 0f;
        }
    }

    public static double parseDouble(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0d;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            report("Double.parseDouble()", e);
            return 0d;
        }
    }

    /**
     * Boolean.parseBoolean never throws: anything but "true" (ignoring case) is false.
     */
    public static boolean parseBoolean(String value) {
        return Boolean.parseBoolean(value);
    }
}
