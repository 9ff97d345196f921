package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraSwitchListener {
    void onCameraSwitched(int value);

    void onCameraSwitchError(int errorCode);
}
