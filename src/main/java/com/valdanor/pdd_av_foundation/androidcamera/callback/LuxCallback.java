package com.valdanor.pdd_av_foundation.androidcamera.callback;

/** Every light sensor reading, in lux. */
public interface LuxCallback {
    void onLuxChanged(float lux);
}
