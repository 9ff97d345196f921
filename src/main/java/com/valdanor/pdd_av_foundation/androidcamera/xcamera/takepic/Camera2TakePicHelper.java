/*
 * Drives still capture over a Camera2 session owned by Camera2Impl, and shares that camera's
 * preview request builder. One TakePicCaptureCallback receives results and moves an integer state
 * through focus lock, exposure precapture and capture. takePicture sends a separate still request;
 * when that completes, runCapture cancels the focus trigger and restores the repeating preview at
 * state 0. From each completed result, the same callback also consumes one-shot report flags and
 * records ISO, an estimated colour temperature and focus progress.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.takepic;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Log;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.Camera2Impl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraEventListener;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera2TakePicHelper {
    /**
     * Holds the last SENSOR_SENSITIVITY seen in a completed result; it stays 0 until a result
     * carries one.
     */
    private int sensitivity;
    private Camera2Impl camera;
    private TakePicCaptureCallback captureCallback;
    /**
     * These are one-shot report flags. The completed-result handler clears each one with
     * getAndSet(false), so each pending report is sent for at most one result.
     */
    private AtomicBoolean afTriggerPending = new AtomicBoolean(false);
    private AtomicBoolean flashPending = new AtomicBoolean(false);
    private AtomicBoolean afStatePending = new AtomicBoolean(false);
    /**
     * The capture phase read by handleAeAfState: 0 does nothing, 1 waits for focus to lock, 2
     * waits for precapture to start, 3 waits for it to end, and 4 means the still request was
     * sent. runCapture returns it to 0.
     */
    private int state = 0;
    /**
     * Holds the colour temperature estimated from COLOR_CORRECTION_GAINS; it is -1 until a result
     * carries gains.
     */
    private int colorTemperature = -1;

    public Camera2TakePicHelper(Camera2Impl camera) {
        Logger2.info("Camera2TakePicHelper", "Camera2TakePicHelper camera2Impl");
        this.camera = camera;
        // The callback keeps only a weak reference back to this helper, so the callback does not
        // keep the helper reachable.
        this.captureCallback = new TakePicCaptureCallback(this);
    }

    /**
     * Returns false when the camera, picture surface or session is missing, or when any step
     * throws. A true result only means the request was queued, not that a picture was taken.
     */
    public boolean takePicture() {
        if (this.camera == null || this.camera.getPictureSurface() == null || this.camera.getCaptureSession() == null) {
            return false;
        }
        try {
            // The still request is built from the device rather than from the shared preview
            // builder, so its target, focus mode and JPEG orientation never reach the preview
            // request.
            CaptureRequest.Builder takePicBuilder = this.camera.getCameraDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            takePicBuilder.addTarget(this.camera.getPictureSurface());
            takePicBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            takePicBuilder.set(CaptureRequest.JPEG_ORIENTATION, this.camera.getOrientation());
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    // Runs on the origin handler once the still frame finishes, and puts the
                    // preview back.
                    Camera2TakePicHelper.this.runCapture();
                }
            };
            this.camera.getCaptureSession().capture(takePicBuilder.build(), callback, this.camera.getPddHandler().getOriginHandler());
            return true;
        } catch (Exception e) {
            Logger2.error("Camera2TakePicHelper", " takePicture ", e);
            return false;
        }
    }

    /**
     * Resets the shared builder after a still capture. A single capture with the focus trigger
     * cancelled releases any focus lock, then the repeating request is reapplied with this
     * helper's callback.
     */
    private void runCapture() {
        if (this.camera == null) {
            return;
        }
        try {
            if (this.camera.getCaptureRequestBuilder() != null) {
                this.camera.getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                // The cancel is sent once; the repeating preview goes back to trigger 0 (idle).
                if (this.camera.getCaptureSession() != null) {
                    this.camera.getCaptureSession().capture(this.camera.getCaptureRequestBuilder().build(), this.captureCallback, this.camera.getPddHandler().getOriginHandler());
                }
                this.camera.getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
            // The state is cleared before the repeating request resumes, so handleAeAfState
            // ignores the results of that request.
            this.state = 0;
            this.camera.applyRepeatingRequest(this.camera.getCaptureRequestBuilder(), this.captureCallback, this.camera.getPddHandler().getOriginHandler());
        } catch (Exception e) {
            Logger2.info("Camera2TakePicHelper", e);
        }
    }

    /**
     * Returns the same callback that runCapture and runPrecapture pass, so results from every
     * request using it feed one state machine and one set of pending flags.
     */
    public CameraCaptureSession.CaptureCallback getCaptureCallback() {
        return this.captureCallback;
    }

    /**
     * Starts exposure metering before the still shot by setting the START trigger on the shared
     * builder and sending it as a single capture.
     */
    private void runPrecapture() {
        if (this.camera == null) {
            return;
        }
        try {
            if (this.camera.getCaptureRequestBuilder() != null) {
                this.camera.getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            }
            // The state moves to 2 before the capture is sent, so the results of that request are
            // judged by the precapture case.
            this.state = 2;
            if (this.camera.getCaptureSession() != null && this.camera.getCaptureRequestBuilder() != null) {
                this.camera.getCaptureSession().capture(this.camera.getCaptureRequestBuilder().build(), this.captureCallback, this.camera.getPddHandler().getOriginHandler());
            }
        } catch (Exception e) {
            Logger2.info("Camera2TakePicHelper", e);
        }
    }

    public int getSensitivity() {
        return this.sensitivity;
    }

    public void setFlashPending(boolean isFlashPending) {
        this.flashPending.set(isFlashPending);
    }

    private static class TakePicCaptureCallback extends CameraCaptureSession.CaptureCallback {
        private WeakReference<Camera2TakePicHelper> ownerRef;

        public TakePicCaptureCallback(Camera2TakePicHelper owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        /**
         * Advances the capture phase from a partial or completed result; each case reads only the
         * AF or AE state it needs.
         */
        private void handleAeAfState(CaptureResult partialResult) {
            Camera2TakePicHelper owner = this.ownerRef.get();
            if (owner == null) {
                return;
            }
            switch (owner.state) {
                case 0:
                    return;
                case 1:
                    Integer afState = partialResult.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        // When the result has no AF state, the shot is taken at once and the state
                        // is left unchanged.
                        owner.takePicture();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == NullUnboxGuard.unboxInteger(afState) || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == NullUnboxGuard.unboxInteger(afState)) {
                        // Focus has locked, sharp or not. If exposure reports anything but
                        // converged, a precapture run starts; otherwise the still request goes
                        // out. A missing AE state counts as converged.
                        Integer aeState = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState != null && NullUnboxGuard.unboxInteger(aeState) != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            owner.runPrecapture();
                            return;
                        }
                        owner.state = 4;
                        owner.takePicture();
                        return;
                    }
                    return;
                case 2:
                    Integer aeState2 = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                    // Precapture counts as started once AE reports PRECAPTURE or FLASH_REQUIRED,
                    // or reports nothing at all. Any other AE state keeps waiting in state 2.
                    if (aeState2 == null || NullUnboxGuard.unboxInteger(aeState2) == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || NullUnboxGuard.unboxInteger(aeState2) == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        owner.state = 3;
                        return;
                    }
                    return;
                case 3:
                    Integer aeState3 = partialResult.get(CaptureResult.CONTROL_AE_STATE);
                    // Once AE leaves PRECAPTURE, or reports nothing, the still request is sent.
                    // Moving to state 4 first stops any later result from sending it again.
                    if (aeState3 == null || NullUnboxGuard.unboxInteger(aeState3) != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        owner.state = 4;
                        owner.takePicture();
                        return;
                    }
                    return;
                case 4:
                    return;
                default:
                    return;
            }
        }

        /**
         * Sends each pending action report at most once. Each flag is cleared before the result is
         * read, so if the needed key is absent, intValue throws, the exception is logged and that
         * report is dropped.
         */
        private void applyPendingSettings(CaptureResult partialResult) {
            Camera2TakePicHelper owner = this.ownerRef.get();
            if (owner != null && owner.camera != null) {
                CaptureResult result = partialResult;
                if (owner.afTriggerPending.getAndSet(false)) {
                    try {
                        // Reports code 15 when focus is INACTIVE after the trigger, and 0
                        // otherwise.
                        if (result.get(CaptureResult.CONTROL_AF_STATE).intValue() == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                            owner.camera.getReporter().reportActionResultEvent(21, 15);
                        } else {
                            owner.camera.getReporter().reportActionResultEvent(21, 0);
                        }
                    } catch (Exception e) {
                        Logger2.info("Camera2TakePicHelper", e);
                    }
                }
                if (owner.flashPending.getAndSet(false)) {
                    try {
                        // Reports code 15 when the flash is UNAVAILABLE, and 0 otherwise.
                        if (result.get(CaptureResult.FLASH_STATE).intValue() == CaptureResult.FLASH_STATE_UNAVAILABLE) {
                            owner.camera.getReporter().reportActionResultEvent(3, 15);
                        } else {
                            owner.camera.getReporter().reportActionResultEvent(3, 0);
                        }
                    } catch (Exception e2) {
                        Logger2.info("Camera2TakePicHelper", e2);
                    }
                }
                if (owner.afStatePending.getAndSet(false)) {
                    try {
                        int afState = result.get(CaptureResult.CONTROL_AF_STATE).intValue();
                        // Only passive scan or passive focused counts as success here; any other
                        // AF state reports 15.
                        if (afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                            owner.camera.getReporter().reportActionResultEvent(24, 15);
                        } else {
                            owner.camera.getReporter().reportActionResultEvent(24, 0);
                        }
                    } catch (Exception e3) {
                        Logger2.info("Camera2TakePicHelper", e3);
                    }
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results let the state machine react before the result for the whole frame
            // arrives.
            handleAeAfState(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Camera2TakePicHelper owner = this.ownerRef.get();
            if (owner == null) {
                return;
            }
            // Reports and phase changes run before the ISO and colour reads below, so they still
            // happen if those reads throw.
            applyPendingSettings(result);
            handleAeAfState(result);
            Camera2Impl c2I = owner.camera;
            try {
                Integer mIso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                if (mIso != null) {
                    owner.sensitivity = mIso;
                }
                RggbChannelVector vector = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
                if (vector != null) {
                    // This simplifies to 3000 × (red gain − blue gain) + 5000, truncated by the
                    // int cast. Equal gains give 5000; red 2.0 with blue 1.0 gives 8000; red 1.0
                    // with blue 2.0 gives 2000.
                    owner.colorTemperature = (int) ((((((vector.getRed() - 1.0f) / 2.0f) * 255.0f - ((vector.getBlue() - 1.0f) / 2.0f) * 255.0f) / 2.0f * 2.0f / 255.0f + 0.5f) * 6000.0f + 2000.0f));
                }
                if (c2I != null) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    // A raw AF state of 4 or 2 sets the frame flag and any other value clears it.
                    // A result with no AF state throws here, and the catch clears the flag.
                    if (afState.intValue() == 4 || afState.intValue() == 2) {
                        c2I.setFrameFlag(true);
                    } else {
                        c2I.setFrameFlag(false);
                    }
                    CameraEventListener cameraEventListener = owner.camera.getEventListener();
                    // With no listener, the frame flag is still updated and only the progress
                    // callback is skipped.
                    if (cameraEventListener == null) {
                        return;
                    }
                    // Sends progress 1 for states 4 or 2 and progress 2 for states 5 or 6; other
                    // states send nothing.
                    if (afState.intValue() == 4 || afState.intValue() == 2) {
                        cameraEventListener.onProgress(1);
                    } else if (afState.intValue() == 5 || afState.intValue() == 6) {
                        cameraEventListener.onProgress(2);
                    }
                }
            } catch (Exception e) {
                c2I.setFrameFlag(false);
                Logger2.error("get iso error ", Log.getStackTraceString(e));
            }
        }
    }
}
