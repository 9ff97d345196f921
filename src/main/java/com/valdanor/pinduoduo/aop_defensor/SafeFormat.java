package com.valdanor.pinduoduo.aop_defensor;

import java.util.Locale;

/**
 * Another name for the SafeFormatUtils calls that some callers use.
 */
public class SafeFormat {

    public static String format(Locale l, String format, Object... args) {
        return SafeFormatUtils.safeFormatLocale(l, format, args);
    }
}
