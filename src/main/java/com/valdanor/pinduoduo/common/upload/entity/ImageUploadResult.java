package com.valdanor.pinduoduo.common.upload.entity;

/**
 * The result an image task hands to its listener.
 */
public class ImageUploadResult extends ImageUploadResponse {
    public ImageUploadResult(String url, int width, int height) {
        super(url, width, height);
    }
}
