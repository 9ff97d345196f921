package com.bumptech.glide.load.model;

/**
 * A CDN image request split into its parts: the image without query (host plus path) and the
 * thumbnail width and quality asked for.
 */
public class WebImageInfo {
    public final String rewriteUrl;
    public final String imageUrlWithoutQuery;
    public final int maxContentLength;
    public final int quality;

    public WebImageInfo(String rewriteUrl, String imageUrlWithoutQuery, int maxContentLength, int quality) {
        this.rewriteUrl = rewriteUrl;
        this.imageUrlWithoutQuery = imageUrlWithoutQuery;
        this.maxContentLength = maxContentLength;
        this.quality = quality;
    }
}
