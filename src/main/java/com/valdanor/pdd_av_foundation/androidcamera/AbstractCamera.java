/*
 * Gives callers one entry point to the camera. Both create methods always build an XCameraImpl,
 * and the instance methods read and drive the inherited state object, whose cameraImpl,
 * cameraContext session and cameraCallback do the work. The open, switch, close, prepare and stop
 * calls are empty here and only act when a subclass overrides them. setBusinessId is the one
 * method that writes to two places, the device monitor and the session, after the id has been
 * checked.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.BusinessIdChecker;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.flash.CameraStateTracker;
import com.valdanor.pdd_av_foundation.androidcamera.flash.FlashConfig;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XCameraHolder;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XCameraImpl;
import com.valdanor.pdd_av_foundation.lifecycle.DeviceMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.EglBase;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

/**
 * Flash, focus, zoom and listener calls pass straight through to the inherited state.
 */
public abstract class AbstractCamera extends XCameraHolder {
    /**
     * Log tag of the form XCamera#<hash>, fixed per instance in the constructor so log lines from
     * several cameras can be told apart.
     */
    protected final String tag;

    public static AbstractCamera create(Context context, CameraConfig cameraConfig, EglBase.Context sharedContext) {
        return new XCameraImpl(context, cameraConfig, sharedContext);
    }

    public static AbstractCamera create(Context context, CameraConfig cameraConfig) {
        // A null shared context is passed when the caller gives none.
        return create(context, cameraConfig, null);
    }

    protected FlashConfig flashConfig;
    /**
     * Must be assigned before setBusinessId gets a non-empty id, because that call dereferences it
     * without a null check.
     */
    protected DeviceMonitor deviceMonitor;

    public AbstractCamera() {
        super();
        tag = "XCamera" + "#" + SafeCollections.hashCode(this);
    }

    /**
     * These getters and setters go to the camera implementation and session and keep no state
     * here. isFocusSupported tells whether the camera is open.
     */
    public boolean isFlashOn() {
        return state.cameraContext.getSession().isFlashOn();
    }

    public boolean isFocusSupported() {
        return state.cameraImpl.isCameraOpened();
    }

    public void setFlashMode(int flashMode) {
        state.cameraImpl.setFlashMode(flashMode);
    }

    public void setZoomRatio(float ratio) {
        Logger2.info(tag, "setZoom ratio = " + ratio);
        state.cameraImpl.setZoom(ratio);
    }

    public CameraStateTracker getCameraDelegate() {
        return state.cameraContext.getSession();
    }

    /**
     * @param frameListener 人脸状态监听
     */
    public void setFaceDetectListener(FrameListener frameListener) {
        state.cameraCallback.setMediaFrameListener(frameListener);
    }

    public void setFocusStatusListener(FocusStatusListener focusStatusListener) {
        state.cameraCallback.setFocusStatusListener(focusStatusListener);
    }

    public void setBusinessId(String businessId) {
        Logger2.info(tag, "setBusinessId: " + businessId);
        // A null or empty id is only logged. The id set earlier stays in deviceMonitor and the
        // tracker.
        if (TextUtils.isEmpty(businessId)) {
            return;
        }
        // The id is checked first, and only after that call returns are the monitor tag and the
        // session id updated, so both get the same value.
        BusinessIdChecker.verifyBusinessId(businessId);
        deviceMonitor.setTag(businessId);
        state.cameraContext.getSession().setBusinessId(businessId);
    }

    /**
     * Empty hook, like the lifecycle methods below; calling it on a class that does not override
     * it has no effect.
     */
    public void prepare() {

    }

    public void setPreviewCallback(CameraClosedListener callback) {

    }

    public void openCamera(Object surface, CameraOpenListener cameraOpenListener) {

    }
    public void switchCamera(Object surface,CameraSwitchListener switchCameraListener){

    }

    public void closeCamera() {

    }

    public void closeCamera(CameraClosedListener cameraClosedListener) {

    }

    public void stop() {

    }

    public void release() {
        // Releasing means stopping here, so a subclass that overrides stop gets its cleanup run by
        // release as well.
        stop();
    }
}
