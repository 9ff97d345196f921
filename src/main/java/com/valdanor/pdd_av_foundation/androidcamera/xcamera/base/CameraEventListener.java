package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

/**
 * Implementations must provide every method, since none has a default body.
 */
public interface CameraEventListener {
    void onConfigChanged(int error, int reportErrorCode, int reportErrorSubCode, boolean needCloseCamera, boolean needReOpenCamera, int hashCode);

    void onDataReport(Object data, String tag);

    void onErrorCode(int code, String message);

    void onFailure(int code, String message);

    void onFrameAvailable(PddFrame.FrameBuffer2 frame);

    void onInfo(String info);

    void onMessage(String message);

    /**
     * Camera2TakePicHelper sends 1 when focus is reached (AF state 2 or 4) and 2 when focus failed
     * (AF state 5 or 6).
     */
    void onProgress(int progress);

    void onRecordEvent(int error, int reportErrorCode, int reportErrorSubCode, String token);

    void onRelease();

    void onSizeChanged(int width, int height, int extra);

    void onStart();

    void onStateChanged(int state);

    void onStatsReport(int error, int reportErrorCode, long begin, long opening, long open, String token);

    void onStop();

    void onWarning(int code, String message);
}
