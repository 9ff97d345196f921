/*
 * Callback contract that is invoked once a camera has finished closing.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface CameraClosedListener {
    /**
     * 关闭后才调用
     */
    void onCameraClosed();
}
