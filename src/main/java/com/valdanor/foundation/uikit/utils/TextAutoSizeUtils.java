/*
 * Sizes TextView text so it fits a width, either by stepping the size down or through uniform
 * auto-size.
 */
package com.valdanor.foundation.uikit.utils;

import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;

public class TextAutoSizeUtils {
    /**
     * Sets the size in dp, measures content with the view's paint and compares it with
     * requiredWidth in pixels. If the text is too wide it recurses one dp smaller: for example, 16
     * is too wide, 15 fits, and the size stays at 15. Size 0 is the last one tried, so text that
     * never fits ends at 0.
     */
    public static void fitTextSize(int originTextSize, TextView textView, String content, int requiredWidth) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, originTextSize);
        float textWidth = textView.getPaint().measureText(content);
        PLog.i("PDD.TextDrawUtils", "measure width:%s, real width:%s", textWidth, requiredWidth);
        if (textWidth > requiredWidth) {
            int targetTextSize = originTextSize - 1;
            if (targetTextSize < 0) {
                return;
            }
            fitTextSize(targetTextSize, textView, content, requiredWidth);
        }
    }

    public static void enableAutoSize(TextView textView) {
        try {
            // Uniform auto-size runs from 2 to 24 in steps of 1. The last argument, 1, is
            // TypedValue.COMPLEX_UNIT_DIP.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 2, 24, 1, 1);
        } catch (Exception exc) {
            PLog.e("PDD.TextDrawUtils", Log.getStackTraceString(exc));
        }

    }

}
