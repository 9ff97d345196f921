package com.valdanor.pinduoduo.common.upload.callback;

/**
 * Hosts uploads go to: the upload host, the API host the signature is asked from, and the file
 * host uploaded files are served from.
 */
public interface GalerieUploadInfo {
    String getUploadHost();

    String getApiHost();

    String getFileHost();
}
