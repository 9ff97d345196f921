/*
 * Carries the output settings for one transcode, with JSON keys set by the annotations. init
 * supplies a portrait 720x1280 preset.
 */
package com.valdanor.pdd_av_foundation.av_converter.controller;

import com.google.gson.annotations.SerializedName;

/**
 * 转码配置
 */
public class VideoCompressConfig {


    public static final String EXTRA_FLAG = "X";

    @SerializedName("zero_rotation_justify")
    public boolean resultUseZeroRotationJustify;

    @SerializedName("compress_width")
    public int resultWidth;

    @SerializedName("compress_height")
    public int resultHeight;

    @SerializedName("compress_bitrate")
    public int resultBitrate;

    /**
     * for soft encoder crf
     */
    public int crf = 22;

    @SerializedName("compress_scale_type")
    public int resultScaleType;

    @SerializedName("use_moov_forward")
    public boolean resultUseMoovForward;

    public int resultRotation;

    public int decodeTimeout;

    @SerializedName("compress_keyframe")
    public int resultKeyFrameRate;

    @SerializedName("compress_keyframe_i")
    public int resultKeyIFrameInterval;

    public boolean hwEncodeHighProfile = false;


    /**
     * Fields it leaves alone keep their declared values: crf is 22, hwEncodeHighProfile is false,
     * and resultRotation and decodeTimeout are 0.
     */
    public static VideoCompressConfig init() {
        VideoCompressConfig config = new VideoCompressConfig();
        config.resultWidth = 720;
        config.resultHeight = 1280;
        // Same value as the default compress bitrate in VideoMakerBuilder.
        config.resultBitrate = 10240000;
        config.resultKeyFrameRate = 25;
        config.resultKeyIFrameInterval = 10;
        config.resultUseZeroRotationJustify = true;
        config.resultScaleType = 0;
        config.resultUseMoovForward = false;
        return config;
    }


}
