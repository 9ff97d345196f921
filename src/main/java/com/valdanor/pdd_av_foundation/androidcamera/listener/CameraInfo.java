/*
 * Read-only view of one camera's state: its type and identifier, enabled, open and render-paused
 * flags, maximum zoom, exposure scale, sticker path, a memory-cache flag, a count, and several
 * keyed maps of float and string parameters.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

import java.util.Map;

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
    Map<String, Float> getEffectFloats();
    Map<String, String> getEffectStrings();
    float getExposureScale();
    String getStickerPath();
    boolean isMemoryCacheEnabled();
    boolean isRenderPaused();
    Map<String, Float> getExtraFloats();
    int getNoEffectCount();
    Map<String, Float> getCloseParams();
}
