/*
 * Holds the url, thumbnail width and quality of one cached image. Gson reads and writes it under
 * the keys url, thumbnail_width and quality, so renaming those keys stops JSON that was already
 * stored from being read.
 */
package com.valdanor.pinduoduo.glide.cache.relation;

import com.google.gson.annotations.SerializedName;

/**
 * 已缓存图片的 url、宽度与质量
 */
public class ImageVariant {

    @SerializedName("url")
    public String imageUrl;
    @SerializedName("thumbnail_width")
    public int thumbnailWidth;
    @SerializedName("quality")
    public int quality;

    public ImageVariant(String imageUrl, int thumbnailWidth, int quality) {
        this.imageUrl = imageUrl;
        this.thumbnailWidth = thumbnailWidth;
        this.quality = quality;
    }
}
