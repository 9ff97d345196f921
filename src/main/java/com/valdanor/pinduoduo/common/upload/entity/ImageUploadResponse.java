package com.valdanor.pinduoduo.common.upload.entity;

/**
 * What the upload host answered for an image: where it is served from, and its size.
 */
public class ImageUploadResponse {
    private final String url;
    private final int width;
    private final int height;

    public ImageUploadResponse(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ImageUploadResponse{url='" + url + "', width=" + width + ", height=" + height + '}';
    }
}
