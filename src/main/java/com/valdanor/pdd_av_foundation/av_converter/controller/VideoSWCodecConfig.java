/*
 * Software H.264 encoder settings, built from the sw_h264_encode section when the top-level config
 * selects software encoding. Absent keys keep maxBitRate 4000, crf 22 and codecSet 5.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import com.google.gson.annotations.SerializedName;

public class VideoSWCodecConfig extends VideoCodecConfig {

    @SerializedName("max_bit_rate")
    private int maxBitRate = 4000;

    @SerializedName("crf")
    private int crf = 22;

    @SerializedName("codecSet")
    private int codecSet = 5;

    public int getCrf() {
        return crf;
    }

    public void setCrf(int crf) {
        this.crf = crf;
    }

    public int getMaxBitRate() {
        return maxBitRate;
    }

    public void setMaxBitRate(int maxBitRate) {
        this.maxBitRate = maxBitRate;
    }

    public int getCodecSet() {
        return codecSet;
    }

    public void setCodecSet(int codecSet) {
        this.codecSet = codecSet;
    }


    /**
     * Returns 1, the same encode type that selects software encoding in VideoCodecTopConfig.
     */
    @Override
    public int getEncodeType() {
        return 1;
    }
}
