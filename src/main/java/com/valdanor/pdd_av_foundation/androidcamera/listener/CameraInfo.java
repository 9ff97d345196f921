package com.valdanor.pdd_av_foundation.androidcamera.listener;

import java.util.Map;

/**
 * Read-only view of one camera's type, state, id, zoom limit and parameter maps.
 */
public interface CameraInfo {
    int getCameraType();
    boolean isEnabled();
    boolean isOpen();
    String getCameraId();
    float getMaxZoom();
     Map<String, Float> getRangeParams();
     Map<String,Float> getExposureParams();
    Map<String,String> getStringParams();
    Map<String, Float> getFloatParams();
}
