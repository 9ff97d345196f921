package com.valdanor.pinduoduo.basekit.commonutil;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

/**
 * 提供基本的数字字符串转换成基本类型的功能
 */
public class NumberParser {
    /**
     * the same as {@link Integer#parseInt(String)}, but return '0' when error.
     */
    public static int toInt(String key) {
        return toInt(key, 0);
    }

    /**
     * the same as {@link Long#parseLong(String)}, but return '0' when error.
     */
    public static long toLong(String key) {
        return toLong(key, 0);
    }

    /**
     * the same as {@link Integer#parseInt(String)}, but with default value
     */
    public static int toInt(String key, int defValue) {
        // Null or empty returns the default without logging. Malformed text, or a value out of int
        // range such as "3000000000", logs a warning and returns the default.
        if (!TextUtils.isEmpty(key)) {
            try {
                return Integer.parseInt(key);
            } catch (NumberFormatException e) {
                Logger2.logWarning("NumberUtils", e);
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * the same as {@link Long#parseLong(String)}, but with default value
     *
     * @param key     the string to parse
     * @param defLong the default value
     * @return the parsed value, or defLong if the string is empty or has invalid format.
     */
    public static long toLong(String key, long defLong) {
        // Same rules as toInt, but with the long range.
        if (!TextUtils.isEmpty(key)) {
            try {
                return Long.parseLong(key);
            } catch (NumberFormatException e) {
                Logger2.logWarning("NumberUtils", e);
                return defLong;
            }
        }
        return defLong;
    }

    /**
     * the same as {@link Float#parseFloat(String)} but with default value.
     *
     * @param key      the string to parse
     * @param defValue the default value
     * @return the parsed value, or defValue if the string is empty or has invalid format.
     */
    public static float toFloat(String key, float defValue) {
        // Unlike the integer parsers, Float.parseFloat trims surrounding whitespace and accepts
        // forms like "NaN", so " 1.5 " parses.
        if (!TextUtils.isEmpty(key)) {
            try {
                return Float.parseFloat(key);
            } catch (NumberFormatException e) {
                Logger2.logWarning("NumberUtils", e);
                return defValue;
            }
        }
        return defValue;
    }

    // The names the callers use for the parsers above.

    public static int parseInt(String key) {
        return toInt(key);
    }

    public static int parseInt(String key, int defValue) {
        return toInt(key, defValue);
    }

    public static int parseIntOr(String key, int defValue) {
        return toInt(key, defValue);
    }

    public static long parseLong(String key) {
        return toLong(key);
    }

    public static long parseLong(String key, long defLong) {
        return toLong(key, defLong);
    }

    public static float parseFloat(String key, float defValue) {
        return toFloat(key, defValue);
    }
}
