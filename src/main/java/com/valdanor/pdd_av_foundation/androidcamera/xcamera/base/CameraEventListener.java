/*
 * Declares the callbacks a camera implementation reports to: errors, open, close, preload and
 * switch steps, delivered frames, and changes to preview size and frame rate. Several of the
 * callbacks carry a string token along with their codes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public interface CameraEventListener {
    void onCameraError(int error, int reportErrorCode, int reportErrorSubCode, boolean needCloseCamera, boolean needReOpenCamera, int hashCode);

    void onOpenWaitPreload(Object surface, String token);

    void onPreloadFinish(int errorCode, String token);

    void onCameraSwitchError(int errorCode, String token);

    void onFrameAvailable(PddFrame.FrameBuffer2 frame);

    void onClosing(String token);

    void onOpening(String token);

    /**
     * Camera2TakePicHelper calls this with 1 when the raw autofocus state is 4 or 2, and with 2
     * when it is 5 or 6.
     */
    void onProgress(int progress);

    void onOpenFinish(int error, int reportErrorCode, int reportErrorSubCode, String token);

    void onStartClose();

    void onPreviewSizeUpdated(int width, int height, int extra);

    void onOpenStart();

    void onPreviewFpsUpdated(int fps);

    void onCloseFinish(int error, int reportErrorCode, long begin, long opening, long open, String token);

    void onPreloadStart();

    void onCameraSwitched(int cameraId, String token);
}
