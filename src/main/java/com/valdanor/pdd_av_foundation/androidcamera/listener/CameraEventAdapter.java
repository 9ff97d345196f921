/*
 * Callback contract for start, stop, pause and resume, an int event type, preview start, surface
 * creation and destruction, preview frame rate updates and device rotation updates. Every method
 * has an empty default body, so an implementer overrides only the events it cares about.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

/**
 * @Description: 各种事件
 */
public interface CameraEventAdapter {

    /**
     * 启动监听
     */
    default void onStart() {
    }

    /**
     * 事件
     */
    default void onValue(int type) {
    }

    /**
     * 停止
     */
    default void onStop() {
    }

    /**
     * 暂停
     */
    default void onPause() {
    }

    /**
     * 重新开始
     */
    default void onResume() {
    }
    default void onPreviewStarted() {
    }

    default void onSurfaceCreated() {
    }

    /**
     * The frame rate arrives as a whole number.
     */
    default void onPreviewFpsUpdated(int fps) {
    }

    default void onSurfaceDestroyed() {
    }

    default void onDeviceRotationUpdated() {
    }
}
