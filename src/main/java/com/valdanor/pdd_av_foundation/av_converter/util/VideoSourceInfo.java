/*
 * Gson-mapped description of a source video: resolution, size, bitrate, frame rate, duration,
 * codec profile, HEVC flag and B-frame flag. toString renders all eight fields as a JSON string
 * using the same keys as the @SerializedName annotations. TranscodeListItem embeds that string
 * under its source key.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class VideoSourceInfo implements Serializable {
    @SerializedName(value = "video_resolution")
    private String videoResolution;
    /**
     * Size, bitrate and duration are floats stored as given, with no unit conversion.
     */
    @SerializedName(value = "video_size")
    private float videoSize;

    // 源视频profile
    @SerializedName(value = "profile")
    private String profile;

    // 是否是h265
    @SerializedName(value = "is_hevc")
    private int isHevc;
    @SerializedName(value = "video_bitrate")
    private float videoBitrate;
    @SerializedName(value = "video_fps")
    private int videoFps;
    /**
     * An int flag with a camelCase key, unlike the other snake_case keys.
     */
    @SerializedName(value = "hasBFrame")
    private int hasBFrame;
    // 视频时长
    @SerializedName(value = "video_duration")
    private float videoDuration;

    public void setVideoDuration(float videoDuration) {
        this.videoDuration = videoDuration;
    }

    public float getVideoDuration() {
        return videoDuration;
    }

    @Override
    public String toString() {
        // Floats go through JSONObject.put(String, double), so they are widened and may print
        // long: for example, 0.1f becomes 0.10000000149011612.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("video_resolution", videoResolution);
            jsonObject.put("video_bitrate", videoBitrate);
            jsonObject.put("video_fps", videoFps);
            jsonObject.put("video_duration", videoDuration);
            jsonObject.put("video_size", videoSize);
            jsonObject.put("is_hevc", isHevc);
            // A null profile or resolution removes that key instead of writing null.
            jsonObject.put("profile", profile);
            jsonObject.put("hasBFrame", hasBFrame);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setVideoSize(float videoSize) {
        this.videoSize = videoSize;
    }

    public float getVideoSize() {
        return videoSize;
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

    public void setHasBFrame(int hasBFrame) {
        this.hasBFrame = hasBFrame;
    }

    public int getHasBFrame() {
        return hasBFrame;
    }

}
