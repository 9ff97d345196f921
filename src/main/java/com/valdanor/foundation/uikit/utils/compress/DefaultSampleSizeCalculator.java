/*
 * Picks a decode sample size from the ratio of short side to long side and from the long side's
 * length.
 */
package com.valdanor.foundation.uikit.utils.compress;

public class DefaultSampleSizeCalculator implements SampleSizeCalculator{

    @Override
    public int calculateSampleSize(int width, int height, int limitResolution) {

        if (width % 2 == 1) width++;
        if (height % 2 == 1) height++;

        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);

        float scale = ((float) shortSide / longSide);
        // Example: 3000x4000 gives ratio 0.75 and long side 4000, so 2; a long side of exactly
        // 4990 reaches the last branch instead.
        if (scale <= 1.0f && scale > 0.5625f) {
            if (longSide < 1664) {
                return 1;
            } else if (longSide < 4990) {
                return 2;
            } else if (longSide > 4990 && longSide < 10240) {
                return 4;
            } else {
                return Math.max(longSide / limitResolution, 1);
            }
        } else if (scale <= 0.5625f && scale > 0.5f) {
            int inSampleSize = longSide / limitResolution;
            return inSampleSize == 0 ? 1 : inSampleSize;
        } else {
            // Equals ceil(shortSide / limit): 1000x4000 with limit 1920 gives ceil(0.52) = 1.
            return (int) Math.ceil((float) longSide / ((float) limitResolution * 1.0f / scale));
        }

    }
}
