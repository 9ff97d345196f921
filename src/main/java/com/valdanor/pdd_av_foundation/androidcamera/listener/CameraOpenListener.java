package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraOpenListener {
    void onCameraOpened();

    void onCameraOpenError(int errorCode);
}
