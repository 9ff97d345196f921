package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraSettingsUpdatedListener {
    void onPreviewFpsUpdated(int fps);

    void onPreviewSizeUpdated(int width, int height, int rotation);
}
