/*
 * Holds one parsed section of the codec configuration: an encode type plus raw hardware and
 * software H.264 JSON objects. It decides which object becomes the concrete codec config.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_foundation.softwarevencoder.Soft264VideoEncoder;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

public class VideoCodecTopConfig {
    
    private static final String TAG = "VideoCodecTopConfig";

    @SerializedName("encode_type")
    private int encodeType;

    @SerializedName("hw_h264_encode")
    private JsonObject hwH264EncodeConfig;

    @SerializedName("sw_h264_encode")
    private JsonObject softH264EncodeConfig;

    public int getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public JsonObject getHwH264EncodeConfig() {
        return hwH264EncodeConfig;
    }

    public JsonObject getSoftH264EncodeConfig() {
        return softH264EncodeConfig;
    }

    public JsonObject getChosenConfig() {
        if (encodeType == 1 && isUseSW264Encode()) {
            return softH264EncodeConfig;
        } else {
            return hwH264EncodeConfig;
        }
    }

    /**
     * Converts the chosen raw object into a typed config, so keys absent from it keep the target
     * class's field defaults.
     */
    public VideoCodecConfig getChosenConfigInstance() {
        if (encodeType == 1 && isUseSW264Encode()) {
            return JSONFormatUtils.fromJson(softH264EncodeConfig, VideoSWCodecConfig.class);
        } else {
            return JSONFormatUtils.fromJson(hwH264EncodeConfig, VideoHWCodecConfig.class);
        }
    }

    /**
     * True only when encode_type is 1 and Soft264VideoEncoder reports its libraries loaded.
     * Otherwise both choosers above use the hardware section.
     */
    public boolean isUseSW264Encode() {
        if (encodeType == 1 && Soft264VideoEncoder.isLibrariesLoaded()) {
            return true;
        }
        return false;
    }

}
