package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * Result of a preview size change: the value is the new size id on success, the error code on failure.
 */
public interface PreviewSizeListener {
    void onPreviewSizeChange(int value);
}
