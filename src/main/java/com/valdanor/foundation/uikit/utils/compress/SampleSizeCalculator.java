/*
 * Contract for choosing a decode sample size from image dimensions and an edge limit.
 */
package com.valdanor.foundation.uikit.utils.compress;

public interface SampleSizeCalculator {

    /**
     * 计算图片的抽样率
     */
    int calculateSampleSize(int width, int height, int limitResolution);
}
