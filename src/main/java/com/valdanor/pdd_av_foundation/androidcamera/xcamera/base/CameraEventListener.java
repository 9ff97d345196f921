package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

/**
 * Implementations must provide every method, since none has a default body.
 */
public interface CameraEventListener {
    void onConfigChanged(int code, int arg1, int arg2, boolean flag1, boolean flag2, int arg3);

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

    void onRecordEvent(int event, int arg1, int arg2, String message);

    void onRelease();

    void onSizeChanged(int width, int height, int extra);

    void onStart();

    void onStateChanged(int state);

    void onStatsReport(int type, int code, long value1, long value2, long value3, String message);

    void onStop();

    void onWarning(int code, String message);
}
