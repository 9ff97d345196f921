package com.valdanor.pinduoduo.glide.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of cdn_params_list: a CDN variant (quality, thumbnail width) whose disk-cache file may
 * stand in for the original image.
 */
public class CdnParams {

    @SerializedName("quality")
    private int quality;

    @SerializedName("thumbnail")
    private int thumbnail;

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }
}
