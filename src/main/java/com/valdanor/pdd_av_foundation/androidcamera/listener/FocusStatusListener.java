package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface FocusStatusListener {
    void onFocusStatus(int status);
}
