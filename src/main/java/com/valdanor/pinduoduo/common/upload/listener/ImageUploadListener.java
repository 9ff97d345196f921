package com.valdanor.pinduoduo.common.upload.listener;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;

/**
 * Hears an image upload start, progress and finish (code 0 with the response on success).
 */
public interface ImageUploadListener {
    void onStart(ImageUploadRequest request);

    void onProgress(long current, long total, ImageUploadRequest request);

    void onFinish(int code, String errorInfo, ImageUploadRequest request, ImageUploadResponse response);
}
