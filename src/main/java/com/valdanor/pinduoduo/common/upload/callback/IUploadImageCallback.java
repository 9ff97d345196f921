package com.valdanor.pinduoduo.common.upload.callback;

import com.valdanor.pinduoduo.common.upload.listener.ImageUploadListener;

/**
 * The app's name for an image upload listener.
 */
public interface IUploadImageCallback extends ImageUploadListener {
}
