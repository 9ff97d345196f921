/*
 * A width and height pair that sorts largest first, by height and then by width, and prints as [w,
 * h].
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

public class PreviewResolution implements Comparable {
    private int width;
    private int height;

    @Override
    public int compareTo(Object another) {
        return this.compareSize((PreviewResolution) another);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return SafeFormatUtils.safeFormat("[%s, %s]", width, height);
    }

    public int compareSize(PreviewResolution another) {
        // Computes the other minus this. Comparing 1280x720 with 1920x1080 gives 1080 - 720 = 360,
        // so 1280x720 sorts after. compareTo throws ClassCastException for arguments of any other
        // type.
        int ret = another.getHeight() - this.getHeight();
        if (ret == 0) {
            ret = another.getWidth() - this.getWidth();
        }
        return ret;
    }
}
