/*
 * Wraps color parsing, text measurement and String.format so that bad input yields a fallback of 0
 * or an empty string, plus a report to CrashDefensorHandler, instead of an exception. Number
 * parsing is handed to PrimitiveParser unchanged. Every report made in this class uses code 104.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

import java.util.Locale;

/**
 * Defensor hook for args and format
 */
public class SafeFormatUtils {
    /**
     * Null or empty input returns 0 with no report. Only a string that Color.parseColor rejects is
     * reported: for example, "#12" gives 0 plus a report.
     */
    public static int safeParseColor(String colorString) {
        if (TextUtils.isEmpty(colorString)) {
            return 0;
        }

        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            CrashDefensorHandler.report(104,
                    "Color.parseColor() throw IllegalArgumentException", e);
            return 0;
        }
    }

    public static float safeMeasureText(Paint paint, String text) {
        // No real exception exists here, so one is synthesized for the report, and the width falls
        // back to 0.
        if (paint == null || text == null) {
            CrashDefensorHandler.report(104,
                    "Paint.measureText() throw IllegalArgumentException",
                    new IllegalArgumentException("Paint.measureText() throw IllegalArgumentException"));
            return 0;
        }
        return paint.measureText(text);
    }

    /**
     * Parsing and any failure handling belong to PrimitiveParser; these five wrappers only forward
     * the value.
     */
    public static int safeParseInt(String value) {
        return PrimitiveParser.parseInt(value);
    }

    public static long safeParseLong(String value) {
        return PrimitiveParser.parseLong(value);
    }

    public static float safeParseFloat(String value) {
        return PrimitiveParser.parseFloat(value);
    }

    public static double safeParseDouble(String value) {
        return PrimitiveParser.parseDouble(value);
    }

    public static boolean safeParseBoolean(String value) {
        return PrimitiveParser.parseBoolean(value);
    }

    public static String safeFormat(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // Catching RuntimeException rather than one subtype means any failure inside String.format
        // collapses to "". A "%s" with no arguments is one such failure.
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            CrashDefensorHandler.report(104, "String.format(format,args) throw IllegalArgumentException", e);
            return "";
        }
    }

    public static String safeFormatLocale(Locale l, String format, Object... args) {
        if (format == null) {
            return "";
        }

        try {
            // The locale is passed through as given: String.format applies no localization for a
            // null locale, and that is not a failure.
            return String.format(l, format, args);
        } catch (RuntimeException e) {
            CrashDefensorHandler.report(104, "String.format(locale,format,args) throw IllegalArgumentException", e);
            return "";
        }
    }

    /**
     * Keeps String.format's own method name but behaves exactly like safeFormat, including
     * returning "" for a null format.
     */
    public static String format(String format, Object... args) {
        return safeFormat(format, args);
    }
}
