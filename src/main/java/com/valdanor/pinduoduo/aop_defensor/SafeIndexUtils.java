/*
 * Replaces substring, subSequence and two RecyclerView.Recycler lookups with versions that report
 * to CrashDefensorHandler and return a fallback instead of throwing. A null string yields "", bad
 * indices yield the input unchanged, and Recycler failures yield null or 0. Index checks run
 * before the real call, so each report carries a synthesized IllegalArgumentException that
 * describes the arguments. The three methods at the end are plain aliases.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * Defensor hook for index-based calls
 */
public class SafeIndexUtils {
    /**
     * Valid begin indices are 0 to length inclusive, as in String.substring. For "abc", beginIndex
     * 3 returns "", while 4 is reported and "abc" comes back unchanged.
     */
    public static String safeSubstring(String str, int beginIndex) {
        if (str == null) {
            // str is null on this path, so the message prints the literal word null.
            String msg = "String.substring(\"" + str + "\"," + beginIndex + ") throw NullPointerException";
            CrashDefensorHandler.report(101,
                    "String.substring(str,beginIndex) throw NullPointerException", new IllegalArgumentException(msg));
            return "";
        }

        int length = textLength(str);
        if (beginIndex < 0 || beginIndex > length) {
            String msg = "String.substring(\"" + str + "\"," + beginIndex + ") throw IndexOutOfBoundsException";
            CrashDefensorHandler.report(102,
                    "String.substring(str,beginIndex) throw IndexOutOfBoundsException", new IllegalArgumentException(msg));
            return str;
        }

        return str.substring(beginIndex);
    }

    /**
     * Its one caller has already excluded null, so only the length branch runs in practice.
     */
    private static int textLength(String text) {
        return text == null ? 0 : text.length();
    }

    /**
     * Checks run in this order: null, negative begin, end past length, end before begin. The first
     * one that fails is reported. For ("abcdef", 4, 2), the first three checks pass and the last
     * fails because end - begin is -2. Together the checks also cover a negative end, because end
     * would then be below a begin of 0 or more.
     */
    public static String safeSubstringRange(String str, int beginIndex, int endIndex) {
        if (str == null) {
            // A null string goes through the same report as the index cases, so it is filed under
            // 102 too.
            reportSubstringError(str, beginIndex, endIndex);
            return "";
        }

        if (beginIndex < 0) {
            reportSubstringError(str, beginIndex, endIndex);
            return str;
        }

        if (endIndex > str.length()) {
            reportSubstringError(str, beginIndex, endIndex);
            return str;
        }

        if (endIndex - beginIndex < 0) {
            reportSubstringError(str, beginIndex, endIndex);
            return str;
        }

        return str.substring(beginIndex, endIndex);
    }

    private static void reportSubstringError(String str, int beginIndex, int endIndex) {
        String msg = "String.substring(\"" + str + "\"," + beginIndex + "," + endIndex + ") throw IndexOutOfBoundsException";
        CrashDefensorHandler.report(102,
                "String.substring(str ,beginIndex,endIndex) throw IndexOutOfBoundsException", new IllegalArgumentException(msg));
    }

    /**
     * Uses the same checks in the same order as safeSubstringRange, but through
     * CharSequence.length and subSequence. On failure it returns the original object itself, not a
     * copy.
     */
    public static CharSequence safeSubSequence(CharSequence s, int start, int end) {
        if (s == null) {
            reportSubSequenceError(s, start, end);
            return "";
        }

        if (start < 0) {
            reportSubSequenceError(s, start, end);
            return s;
        }

        if (end > s.length()) {
            reportSubSequenceError(s, start, end);
            return s;
        }

        if (end - start < 0) {
            reportSubSequenceError(s, start, end);
            return s;
        }

        return s.subSequence(start, end);
    }

    private static void reportSubSequenceError(CharSequence s, int start, int end) {
        String msg = "CharSequence.subSequence(\"" + s + "\"," + start + "," + end + ") throw IndexOutOfBoundsException";
        CrashDefensorHandler.report(102,
                "CharSequence.subSequence() throw IndexOutOfBoundsException", new IllegalArgumentException(msg));
    }

    /**
     * Every Exception is caught, not only index errors. The null returned on failure means callers
     * must null-check the view.
     */
    public static View getViewForPosition(RecyclerView.Recycler recycler, int position) {
        try {
            return recycler.getViewForPosition(position);
        } catch (Exception e) {
            CrashDefensorHandler.report(102,
                    "RecyclerView$Recycler.getViewForPosition() throw IndexOutOfBoundsException", e);
            return null;
        }
    }

    /**
     * The fallback 0 is also a real position, so only the report separates a failed conversion
     * from a genuine result of 0.
     */
    public static int convertPreLayoutPosition(RecyclerView.Recycler recycler, int loc) {
        try {
            return recycler.convertPreLayoutPositionToPostLayout(loc);
        } catch (Exception e) {
            CrashDefensorHandler.report(102,
                    "RecyclerView$Recycler.convertPreLayoutPositionToPostLayout() throw IndexOutOfBoundsException", e);
            return 0;
        }
    }

    /**
     * These aliases forward unchanged and share the fallbacks of safeSubstring and
     * safeSubstringRange.
     */
    public static String substring(String str, int beginIndex) {
        return safeSubstring(str, beginIndex);
    }

    public static String substringFrom(String str, int beginIndex) {
        return safeSubstring(str, beginIndex);
    }

    public static String substring(String str, int beginIndex, int endIndex) {
        return safeSubstringRange(str, beginIndex, endIndex);
    }
}
