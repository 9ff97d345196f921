/*
 * Maps a requested image quality onto fixed levels (50, 60, 70, 80, 90, 100), and replaces values
 * outside 1 to 100 with a configured default that is read once when the class loads.
 */
package com.valdanor.pinduoduo.glide.util;

import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;

public class ImageQualityUtil {
    private static final int defaultQuality = GlideOptimizeParams.getInstance().getDefaultImageQuality();

    public static int adjustQuality(int quality, boolean isUserAppropriate) {
        if (quality < 1 || quality > 100) {
            return defaultQuality;
        }

        // The flag caps any quality of 80 or more at 70 before the bucket checks run, so 95 gives
        // 70 with the flag and 90 without it.
        if (isUserAppropriate && quality >= 80) {
            return 70;
        } else if (quality >= 80 && quality < 90) {
            return 80;
        } else if (quality >= 70 && quality < 80) {
            return 70;
        } else if (quality >= 60 && quality < 70) {
            return 60;
        } else if (quality < 60) {
            return 50;
        } else if (quality >= 90 && quality < 100) {
            return 90;
        } else if (quality >= 100) {
            return 100;
        }

        return defaultQuality;
    }
}
