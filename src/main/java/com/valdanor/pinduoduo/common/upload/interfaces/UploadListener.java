package com.valdanor.pinduoduo.common.upload.interfaces;

import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.listener.FileUploadListener;

/**
 * A file upload listener told only of success or failure; the finish code decides which.
 */
public interface UploadListener extends FileUploadListener {
    void onSuccess(FileUploadRequest request);

    void onFailure(int errorCode, String errorMsg, FileUploadRequest request, String cdnFileId);

    @Override
    default void onStart(FileUploadRequest request) {
    }

    @Override
    default void onFinish(int code, String errorInfo, FileUploadRequest request, String url) {
        if (code == 0) {
            onSuccess(request);
        } else {
            onFailure(code, errorInfo, request, url);
        }
    }
}
