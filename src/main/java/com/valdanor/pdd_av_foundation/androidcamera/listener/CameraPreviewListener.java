package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraPreviewListener {
    void onStopPreview();
}
