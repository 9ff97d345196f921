/*
 * Two color lookups that return a caller-supplied default instead of failing. One reads a color
 * resource through the application context; the other parses a color string.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {
    public static int getColorOrDefault(int colorResId, int defaultColor) {
        Context context = PddActivityThread.getApplication();
        if (context == null) {
            return defaultColor;
        }
        Resources resources = context.getResources();
        return resources == null ? defaultColor : resources.getColor(colorResId);
    }

    public static int parseColorOrDefault(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            // Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and named colors.
            // Malformed text throws IllegalArgumentException, which is mapped to the default.
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
