/*
 * Gson-mapped holder of three capture encoder settings: rate control and codec set as strings, and
 * an integer encode type.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PddCapture implements Serializable {
    @SerializedName(value = "rateControl")
    private String rateControl;
    @SerializedName(value = "codecSet")
    private String codecSet;
    /**
     * This key is snake_case while the other two are camelCase; VideoTranscodeInfo writes the same
     * three keys.
     */
    @SerializedName(value = "encode_type")
    private int encodeType;

    public void setRateControl(String rateControl) {
        this.rateControl = rateControl;
    }

    public String getRateControl() {
        return rateControl;
    }

    public void setCodecSet(String codecSet) {
        this.codecSet = codecSet;
    }

    public String getCodecSet() {
        return codecSet;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public int getEncodeType() {
        return encodeType;
    }
}
