/*
 * Gson-mapped description of a transcoded video: the same eight properties as VideoSourceInfo plus
 * decoder_size_change, psnr, encode_type, transcode_process_duration, codecSet and rateControl.
 * The field declarations are spread among the accessors, but toString writes all fourteen into one
 * JSON string using the @SerializedName keys. TranscodeListItem embeds that string under its
 * transcode key, and the encode_type, codecSet and rateControl keys match those of PddCapture.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoTranscodeInfo implements Serializable {

    @SerializedName(value = "video_resolution")
    private String videoResolution;
    /**
     * Numeric fields default to zero, so a reported zero may mean the value was never set.
     */
    @SerializedName(value = "video_size")
    private float videoSize;

    // 转码后的profile
    @SerializedName(value = "profile")
    private String profile;

    // 是否转码成 H265
    @SerializedName(value = "is_hevc")
    private int isHevc;

    // 转码后的码率
    @SerializedName(value = "video_bitrate")
    private float videoBitrate;

    // 转码后的帧率
    @SerializedName(value = "video_fps")
    private int videoFps;
    @SerializedName(value = "hasBFrame")
    private int hasBFrame;

    // 视频时长
    @SerializedName(value = "video_duration")
    private float videoDuration;

    @SerializedName(value = "decoder_size_change")
    private int decoderSizeChange;

    public int getDecoderSizeChange() {
        return decoderSizeChange;
    }

    public void setDecoderSizeChange(int decoderSizeChange) {
        this.decoderSizeChange = decoderSizeChange;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("video_resolution", videoResolution);
            // Float fields, including psnr and transcode_process_duration, are widened to double,
            // so 0.1f prints as 0.10000000149011612.
            jsonObject.put("video_bitrate", videoBitrate);
            jsonObject.put("video_fps", videoFps);
            jsonObject.put("video_duration", videoDuration);
            jsonObject.put("video_size", videoSize);
            jsonObject.put("is_hevc", isHevc);
            // A null profile, resolution, codecSet or rateControl removes its key rather than
            // writing null, so readers must treat a missing key as unset.
            jsonObject.put("profile", profile);
            jsonObject.put("hasBFrame", hasBFrame);
            jsonObject.put("decoder_size_change", decoderSizeChange);
            jsonObject.put("psnr", psnr);
            jsonObject.put("encode_type", encodeType);
            jsonObject.put("transcode_process_duration", transcodeProcessDuration);
            jsonObject.put("codecSet", codecSet);
            jsonObject.put("rateControl", rateControl);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setVideoDuration(float videoDuration) {
        this.videoDuration = videoDuration;
    }

    public float getVideoDuration() {
        return videoDuration;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getVideoResolution() {
        return videoResolution;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }

    public void setIsHevc(int isHevc) {
        this.isHevc = isHevc;
    }

    public int getIsHevc() {
        return isHevc;
    }

    public void setRateControl(String rateControl) {
        this.rateControl = rateControl;
    }

    public String getRateControl() {
        return rateControl;
    }

    /**
     * No unit is fixed here; the value is stored and written exactly as passed.
     */
    public void setTranscodeProcessDuration(float transcodeProcessDuration) {
        this.transcodeProcessDuration = transcodeProcessDuration;
    }

    public float getTranscodeProcessDuration() {
        return transcodeProcessDuration;
    }

    /**
     * codecSet and rateControl use camelCase keys, as in PddCapture.
     */
    @SerializedName(value = "codecSet")
    private String codecSet;

    public void setCodecSet(String codecSet) {
        this.codecSet = codecSet;
    }

    public String getCodecSet() {
        return codecSet;
    }

    /**
     * Stays zero until setPsnr is called, so a zero in the output can also mean unset.
     */
    @SerializedName(value = "psnr")
    private float psnr;
    @SerializedName(value = "rateControl")
    private String rateControl;

    public void setPsnr(float psnr) {
        this.psnr = psnr;
    }

    public float getPsnr() {
        return psnr;
    }

    public void setVideoSize(float videoSize) {
        this.videoSize = videoSize;
    }

    public float getVideoSize() {
        return videoSize;
    }

    public void setVideoBitrate(float videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public float getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getVideoFps() {
        return videoFps;
    }

    @SerializedName(value = "transcode_process_duration")
    private float transcodeProcessDuration;


    public void setHasBFrame(int hasBFrame) {
        this.hasBFrame = hasBFrame;
    }

    public int getHasBFrame() {
        return hasBFrame;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public int getEncodeType() {
        return encodeType;
    }

    /**
     * Same key as the encodeType in PddCapture; the int's values are not interpreted here.
     */
    @SerializedName(value = "encode_type")
    private int encodeType;
}
