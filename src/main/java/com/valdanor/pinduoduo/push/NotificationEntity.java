/*
 * Holds one notification and is mapped to and from JSON by Gson, with each field bound to a
 * snake_case key by @SerializedName. The accessors are plain getters and setters with no
 * validation. When a payload omits a key, the field keeps its Java default: null for strings, JSON
 * elements and nested objects, 0 for numbers and false for ignoreQuota. The nested BusinessType
 * constants give the two businessId values, 0 for local and 1 for push.
 */
package com.valdanor.pinduoduo.push;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.push.ability.NotificationAbility;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationEntity {

    @SerializedName("resource_id")
    private String resourceId;

    /**
     * 通过"business_id"区分是本地还是远程
     */
    @SerializedName("business_id")
    private int businessId;
    /**
     * This is read as a JSON number rather than a boolean, and it stays 0 when the key is absent.
     */
    @SerializedName("disappear_after_click")
    private int disappearAfterClick;

    @SerializedName("msg_type")
    private String msgType;

    /**
     * A long, and 0 when send_time is missing from the payload.
     */
    @SerializedName("send_time")
    private long sendTime;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("jump_url")
    private String jumpUrl;

    @SerializedName("attach_image")
    private String attachImage;

    @SerializedName("box_image")
    private String boxImage;


    @SerializedName("template_key")
    private String templateKey;


    /**
     * Kept as a raw JsonElement, so Gson accepts any JSON shape here and whoever reads the field
     * must interpret it.
     */
    @SerializedName("display_data")
    private JsonElement displayData;

    /**
     * Parsed as a nested object using ShowControl's own field mappings. It is null when
     * show_control is absent.
     */
    @SerializedName("show_control")
    private ShowControl showControl;

    @SerializedName("ability")
    private NotificationAbility ability;

    /**
     * Left as raw JSON in the same way as display_data, with no typed structure imposed during
     * parsing.
     */
    @SerializedName("business_data")
    private JsonElement businessData;

    /**
     * tracker_info arrives as a plain string, while tracker_map below is kept as raw JSON.
     */
    @SerializedName("tracker_info")
    private String trackerInfo;


    @SerializedName("channel_id")
    private String channelId;
    /**
     * Raw JSON, so any object or other JSON value under tracker_map is accepted unchanged.
     */
    @SerializedName("tracker_map")
    private JsonElement trackerMap;

    /**
     * Stays false unless the payload explicitly sends true for ignore_quota.
     */
    @SerializedName("ignore_quota")
    private boolean ignoreQuota;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getDisappearAfterClick() {
        return disappearAfterClick;
    }

    public void setDisappearAfterClick(int disappearAfterClick) {
        this.disappearAfterClick = disappearAfterClick;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getAttachImage() {
        return attachImage;
    }

    public void setAttachImage(String attachImage) {
        this.attachImage = attachImage;
    }

    public String getBoxImage() {
        return boxImage;
    }

    public void setBoxImage(String boxImage) {
        this.boxImage = boxImage;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public JsonElement getDisplayData() {
        return displayData;
    }

    public void setDisplayData(JsonElement displayData) {
        this.displayData = displayData;
    }

    public ShowControl getShowControl() {
        return showControl;
    }

    public void setShowControl(ShowControl showControl) {
        this.showControl = showControl;
    }

    public NotificationAbility getAbility() {
        return ability;
    }

    public void setAbility(NotificationAbility ability) {
        this.ability = ability;
    }

    public JsonElement getBusinessData() {
        return businessData;
    }

    public void setBusinessData(JsonElement businessData) {
        this.businessData = businessData;
    }

    public String getTrackerInfo() {
        return trackerInfo;
    }

    public void setTrackerInfo(String trackerInfo) {
        this.trackerInfo = trackerInfo;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public JsonElement getTrackerMap() {
        return trackerMap;
    }

    public void setTrackerMap(JsonElement trackerMap) {
        this.trackerMap = trackerMap;
    }

    public boolean isIgnoreQuota() {
        return ignoreQuota;
    }

    public void setIgnoreQuota(boolean ignoreQuota) {
        this.ignoreQuota = ignoreQuota;
    }

    /**
     * With SOURCE retention the annotation leaves no trace in the compiled class. Only the int
     * constants survive, and they are inlined where they are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BusinessType {
        /**
         * An absent business_id also equals this value, because the int field defaults to 0. A
         * payload without the key therefore reads as local.
         */
        int BUSINESS_LOCAL = 0;
        int BUSINESS_PUSH = 1;
    }
}
