package com.valdanor.pinduoduo.common.upload.listener;

import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;

/**
 * Hears a file upload start, progress and finish (code 0 with the file's URL on success).
 */
public interface FileUploadListener {
    void onStart(FileUploadRequest request);

    void onProgress(long current, long total, FileUploadRequest request);

    void onFinish(int code, String errorInfo, FileUploadRequest request, String url);
}
