package com.valdanor.pdd_av_foundation.pdd_media_core.util;

/**
 * Reads an int config value; null or non-numeric text gives the default.
 */
public class IntConfigParser {
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
