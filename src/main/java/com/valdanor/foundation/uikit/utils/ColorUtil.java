/*
 * Parses a color string with Color.parseColor. On any exception it logs the error and returns a
 * fixed fallback color instead of throwing.
 */
package com.valdanor.foundation.uikit.utils;

import android.graphics.Color;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class ColorUtil {

    // 解析失败时返回 #333333
    public static int parseColorOrDefault(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            PLog.e("ColorUtil", e);
            return SafeFormatUtils.safeParseColor("#333333");
        }
    }
}
