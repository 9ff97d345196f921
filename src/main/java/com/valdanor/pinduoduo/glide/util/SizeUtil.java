package com.valdanor.pinduoduo.glide.util;

/**
 * Rounds requested thumbnail widths up to a coarse step so that nearby view sizes share one CDN
 * variant (and one cache entry).
 */
public class SizeUtil {

    private static final int STEP = 20;

    public static int roundSize(int size) {
        if (size <= 0) {
            return size;
        }
        return (size + STEP - 1) / STEP * STEP;
    }
}
