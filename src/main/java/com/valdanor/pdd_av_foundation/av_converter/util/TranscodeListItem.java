/*
 * Pairs a reason and a page name with a source description and a transcode description, and
 * toString renders all four as one JSON string.
 */
package com.valdanor.pdd_av_foundation.av_converter.util;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

public class TranscodeListItem implements Serializable {

    @SerializedName(value = "reason")
    private String reason;
    @SerializedName(value = "page_name")
    private String pageName;
    @SerializedName(value = "transcode")
    private VideoTranscodeInfo videoTranscodeInfo;
    @SerializedName(value = "source")
    private VideoSourceInfo videoSourceInfo;

    @Override
    public String toString() {
        // org.json drops a key whose value is null, so a null reason or page name leaves that key
        // out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reason", reason);
            jsonObject.put("page_name", pageName);
            // The nested objects go in as their toString text, so they appear as quoted JSON
            // strings, not nested objects; if either is null, the NullPointerException is caught
            // and an empty string is returned.
            jsonObject.put("source", videoSourceInfo.toString());
            jsonObject.put("transcode", videoTranscodeInfo.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void setVideoTranscodeInfo(VideoTranscodeInfo videoTranscodeInfo) {
        this.videoTranscodeInfo = videoTranscodeInfo;
    }

    public VideoTranscodeInfo getVideoTranscodeInfo() {
        return videoTranscodeInfo;
    }

    public void setVideoSourceInfo(VideoSourceInfo videoSourceInfo) {
        this.videoSourceInfo = videoSourceInfo;
    }

    public VideoSourceInfo getVideoSourceInfo() {
        return videoSourceInfo;
    }
}
