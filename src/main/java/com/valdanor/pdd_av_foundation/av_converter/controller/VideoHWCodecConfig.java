/*
 * Hardware encoder settings from the hw_h264_encode section, also used as the fallback. Absent
 * keys keep a 2,000,000 bit rate and an I-frame interval of 10, and getEncodeType stays 0.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import com.google.gson.annotations.SerializedName;

public class VideoHWCodecConfig extends VideoCodecConfig {

    @SerializedName("bit_rate")
    private int bitRate = 2 * 1000 * 1000;

    @SerializedName("i_frame_interval")
    private int iFrameInterval = 10;

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getiFrameInterval() {
        return iFrameInterval;
    }

    public void setiFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}
