/*
 * Gson-mapped record of an edited video: file and stream properties, device and app versions, an
 * upload URL, capture settings in a PddCapture, and a list of TranscodeListItem entries, each
 * pairing one source with one transcode description. Unlike the nested types it has no toString,
 * so its JSON form comes only from the @SerializedName keys. Every field is set and read through
 * plain accessors with no checks.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoEditInfo implements Serializable {

    /**
     * Size, duration and bitrate are floats stored as given, with no rounding or unit conversion,
     * so they keep the precision and units the caller supplies.
     */
    @SerializedName(value = "video_size")
    private float videoSize;
    @SerializedName(value = "system_version")
    private String systemVersion;
    @SerializedName(value = "upload_url")
    private String uploadUrl;
    @SerializedName(value = "model")
    private String model;
    // 视频时长
    @SerializedName(value = "video_duration")
    private float videoDuration;

    // 客户端版本号
    @SerializedName(value = "app_version")
    private String appVersion;

    @SerializedName(value = "video_bitrate")
    private float videoBitrate;
    @SerializedName(value = "video_fps")
    private int videoFps;
    @SerializedName(value = "video_resolution")
    private String videoResolution;
    @SerializedName(value = "profile")
    private String profile;
    /**
     * Stored as an int flag rather than a boolean, so the JSON value is a number.
     */
    @SerializedName(value = "is_hevc")
    private int isHevc;
    /**
     * Null until setPddCapture is called.
     */
    @SerializedName(value = "pdd_capture")
    private PddCapture pddCapture;
    @SerializedName(value = "platform")
    private String platform;
    @SerializedName(value = "transcode_list")
    private List<TranscodeListItem> transcodeList = new ArrayList<>();

    /**
     * Its key is camelCase like the one in the source and transcode types, unlike the snake_case
     * keys around it.
     */
    @SerializedName(value = "hasBFrame")
    private int hasBFrame;

    @SerializedName(value = "template_id")
    private String templateId;

    @SerializedName(value = "origin_music")
    private int originMusic;

    @SerializedName(value = "shoot_type")
    private int shootType;

    public int getShootType() {
        return shootType;
    }

    public void setShootType(int shootType) {
        this.shootType = shootType;
    }


    public void setVideoDuration(float videoDuration) {
        this.videoDuration = videoDuration;
    }

    public float getVideoDuration() {
        return videoDuration;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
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

    public void setPddCapture(PddCapture pddCapture) {
        this.pddCapture = pddCapture;
    }

    public PddCapture getPddCapture() {
        return pddCapture;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Stores the reference itself, so later changes the caller makes to that list show up here.
     */
    public void setTranscodeList(List<TranscodeListItem> transcodeList) {
        this.transcodeList = transcodeList;
    }

    /**
     * Returns the live list, so items added through it change this object's transcode_list.
     */
    public List<TranscodeListItem> getTranscodeList() {
        return transcodeList;
    }

    public void setVideoSize(float videoSize) {
        this.videoSize = videoSize;
    }

    public float getVideoSize() {
        return videoSize;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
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

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public int getOriginMusic() {
        return originMusic;
    }

    public void setOriginMusic(int originMusic) {
        this.originMusic = originMusic;
    }
}
