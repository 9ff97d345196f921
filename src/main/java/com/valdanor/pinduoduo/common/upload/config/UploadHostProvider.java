package com.valdanor.pinduoduo.common.upload.config;

import com.valdanor.pinduoduo.common.upload.callback.GalerieUploadInfo;

/**
 * The app's provider of upload hosts; it is the GalerieUploadInfo the upload service reads.
 */
public interface UploadHostProvider extends GalerieUploadInfo {
}
