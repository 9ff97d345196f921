/*
 * Drives a single device through the legacy android.hardware.Camera API. startOpen chooses a
 * physical camera by facing, opens it, binds the preview target, writes preview, picture, fps and
 * focus parameters, then starts a buffered preview. The preview callback turns each NV21 frame
 * into a PddFrame for the listener. The open steps run in a fixed order and each records a stage
 * number in the session, so the first failing step stops the open and reports its error code to
 * the open listener. mCamera, mParameters and mCameraInfo are shared by these steps, and the
 * flash, zoom and close calls act on the camera they leave open.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CoordinateMapper;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.image.PreviewResolution;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IntCallback;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.CameraWatchdog;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.lifecycle.ForegroundChecker;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A null mCamera means no device is open; flash, zoom and close check it first and return early or
 * report failure.
 */
public class Camera1Impl extends BaseCameraImpl {
    /**
     * The open device, owned by this instance. It is set only after Camera.open succeeds and set
     * back to null when the camera is released, either on close or after a failed open step.
     */
    private Camera mCamera;
    /**
     * Parameters read in adjustCameraParameters and edited in place by updatePreviewParams,
     * setAutoFocus and setFocusRect. None of those edits reach the device until
     * mCamera.setParameters is called at the end of adjustCameraParameters.
     */
    private Camera.Parameters mParameters;
    /**
     * Info of the camera picked by facing; its facing and sensor orientation feed
     * computeDisplayOrientation when the preview target is bound.
     */
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * Elapsed-realtime milliseconds of the latest preview frame, also used as that frame's
     * timestamp; 0 means no frame has arrived since setupFrameCallback.
     */
    private long lastFrameTime;
    /**
     * Longest gap in milliseconds seen between two frames since the callback was installed.
     */
    private long maxFrameInterval;

    public Camera1Impl(String tag, CameraContext2 context, CameraEventListener listener) {
        super(tag, context, listener);
        // The identity hash in the tag keeps log lines of several instances apart when they share
        // the same outer tag.
        logTag = tag + "#Camera1Impl#" + SafeCollections.hashCode(this);
        Logger2.i(logTag, "new Camera1Impl");
    }

    /**
     * Opens the camera with the given facing in four ordered steps: choose the id, open the device
     * and bind the preview target, apply parameters, start preview. Each step needs the one before
     * it. On the first failure the open listener gets that step's error code and the rest is
     * skipped; onCameraOpened is called only when every step succeeds.
     */
    @Override
    public void startOpen(final int beginnerCameraFacing, final boolean front, CameraOpenListener openListener) {
        Logger2.i(logTag, "openCameraInternal targetCameraId: " + beginnerCameraFacing);

        // Releases any previous device first so a reopen does not leave two Camera objects held by
        // this instance.
        if (mCamera != null) {
            releaseCamera();
        }

        // Stage markers 0, 1, 2, 3 and 4 are written as the open advances; stage 2 is set inside
        // openCameraDevice just before Camera.open.
        context.getSession().setOpenStage(0);

        // This call only selects the physical camera id whose facing matches. It must run before
        // openCameraDevice, which opens the id it stored in the session.
        Pair<Boolean, Integer> ret = setFlashModeOnThread(beginnerCameraFacing);
        if (!NullUnboxGuard.booleanValue(ret.first)) {
            Logger2.e(logTag, "openCameraInternal error CHOOSE_CAMERA_ID_FAILED");
            if (openListener != null) {
                openListener.onCameraOpenError(NullUnboxGuard.intValue(ret.second));
            }
            return;
        }

        context.getSession().setOpenStage(1);
        ret = openCameraDevice();
        if (!NullUnboxGuard.booleanValue(ret.first)) {
            Logger2.e(logTag, "openCameraInternal error OPEN_CAMERA_ID_ERROR");
            if (openListener != null) {
                openListener.onCameraOpenError(NullUnboxGuard.intValue(ret.second));
            }
            return;
        }

        context.getSession().setOpenStage(3);
        // A parameter failure carries no code of its own, so the fixed code 2 is reported; if
        // adjustCameraParameters threw, it has already released the camera.
        if (!adjustCameraParameters()) {
            Logger2.e(logTag, "adjustCameraParameters error SET_PARAMS_ERROR");
            if (openListener != null) {
                openListener.onCameraOpenError(2);
            }
            return;
        }

        ret = startPreview();
        if (!NullUnboxGuard.booleanValue(ret.first)) {
            Logger2.e(logTag, "startPreview error START_PREVIEW_ERROR");
            if (openListener != null) {
                openListener.onCameraOpenError(NullUnboxGuard.intValue(ret.second));
            }
            return;
        }

        context.getSession().setOpenStage(4);

        Logger2.i(logTag, "openCameraInternal finish");
        if (openListener != null) {
            openListener.onCameraOpened();
        }
    }

    /**
     * Scans camera ids 0 to n-1 and picks the first whose facing equals cameraFacing. It stores
     * the physical id, the facing value as camera id and the sensor orientation in the session,
     * and keeps the info in mCameraInfo. Returns (true, 0) on a match, (false, 43) with no
     * cameras, (false, 45) when the camera service throws and (false, 4) when no id has that
     * facing. With two cameras where id 1 is front-facing, asking for front selects id 1.
     */
    private Pair<Boolean, Integer> setFlashModeOnThread(int cameraFacing) {
        Logger2.i(logTag, "start chooseCamera targetCameraId:" + cameraFacing);
        try {
            // Both ids are reset to -1 first so a failed choice leaves no id from an earlier open
            // in the session.
            context.getSession().setPhysicalCameraId(-1);
            context.setCameraId(-1);

            int numOfCameras = Camera.getNumberOfCameras();
            if (numOfCameras == 0) {
                Logger2.e(logTag, "No camera on this device.");
                return new Pair<>(false, 43);
            }

            // A fresh info object is used for the scan because the matching instance is kept as
            // mCameraInfo. The loop returns right after a match, so later ids never overwrite it.
            Camera.CameraInfo device = new Camera.CameraInfo();
            for (int cameraId = 0; cameraId < numOfCameras; cameraId++) {
                Camera.getCameraInfo(cameraId, device);
                if (device.facing == cameraFacing) {
                    context.getSession().setPhysicalCameraId(cameraId);
                    context.setCameraId(cameraFacing);
                    context.getSession().setSensorOrientation(device.orientation);
                    mCameraInfo = device;
                    Logger2.i(logTag, "chooseCamera success:" + cameraFacing);
                    return new Pair<>(true, 0);
                }
            }
        } catch (RuntimeException e) {
            Logger2.e(logTag, "chooseCamera failed: " + Log.getStackTraceString(e));
            return new Pair<>(false, 45);
        }

        Logger2.e(logTag, "chooseCamera failed");
        return new Pair<>(false, 4);
    }

    /**
     * Stops preview callbacks, drops pooled frames, releases the device and tells the watchdog.
     * Exceptions from the callback reset and from release are logged and swallowed, so a failing
     * release still reaches the watchdog call and the reset to null.
     */
    private void releaseCamera() {
        Logger2.i(logTag, "releaseCamera start");
        if (mCamera != null) {
            try {
                // Clearing the preview callback first stops further onYuvFrame deliveries before
                // the device is released.
                mCamera.setPreviewCallback(null);
            } catch (Exception e) {
                Logger2.i(logTag, "releaseCamera setPreviewCallback fail: " + Log.getStackTraceString(e));
            }
            long releaseCost2Start = SystemClock.elapsedRealtime();
            // Frames from the shared PddFrame pool are cleared here, before the camera that filled
            // them is released.
            PddFrame.PddFrameManager.getInstance().clearFrames();
            try {
                mCamera.release();
            } catch (Exception e) {
                Logger2.e(logTag, "releaseCamera: ", e);
            }
            long releaseCost2End = SystemClock.elapsedRealtime();
            Logger2.i(logTag, "costcost2:" + (releaseCost2End - releaseCost2Start));

            // only trigger camera closed after real camera close completed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The watchdog receives the same Camera reference it was given in
                // openCameraDevice, so this call must come before mCamera is set to null.
                CameraWatchdog.getInstance().onCamera1Closed(mCamera);
            }
            mCamera = null;
        }
        Logger2.i(logTag, "releaseCamera end");
    }

    /**
     * Opens the id chosen earlier and binds the preview target. Returns (false, 43) with no
     * cameras, (false, 6) when the app is not in the foreground, (false, 102) when Camera.open
     * throws and (false, 1) when it returns null. It returns (false, 103) when binding fails,
     * after releasing the device again.
     */
    private Pair<Boolean, Integer> openCameraDevice() {
        Logger2.i(logTag, "openCameraDevice");
        Camera camera = null;

        if (Camera.getNumberOfCameras() == 0) {
            Logger2.e(logTag, "No camera on this device.");
            return new Pair<>(false, 43);
        }

        // Opening from the background is refused here, before Camera.open is tried.
        if (!ForegroundChecker.isForeground()) {
            Logger2.e(logTag, "openCameraDevice fail in background");
            return new Pair<>(false, 6);
        }

        try {
            Logger2.i(logTag, "openCameraDevice start open");
            context.getSession().setOpenStage(2);
            camera = Camera.open(context.getSession().getPhysicalCameraId());
        } catch (Exception ex) {
            Logger2.e(logTag, "Camera.open: ", ex);
            mCamera = null;
            return new Pair<>(false, 102);
        }

        if (camera == null) {
            Logger2.e(logTag, "new camera fail");
            return new Pair<>(false, 1);
        }

        Logger2.i(logTag, "openCameraDevice finish open");

        // mCamera is set before binding so that releaseCamera in the catch below can free this
        // device.
        mCamera = camera;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraWatchdog.getInstance().onCamera1Opened(mCamera, String.valueOf(context.getSession().getCameraId()));
            }

            // Three preview targets are handled. A SurfaceHolder gets a display orientation
            // computed from the current screen rotation, and a SurfaceTexture gets the orientation
            // for 0 degrees. With neither, the camera thread's own SurfaceTexture is used and the
            // display orientation is not set.
            if (context.getSurface() instanceof SurfaceHolder) {
                long angleCaptureStart = SystemClock.elapsedRealtime();
                int angle = 0;

                WindowManager windowManager = (WindowManager) SensitiveApiGuard.getSystemService(context.getContext(), Context.WINDOW_SERVICE);
                int rotation = windowManager.getDefaultDisplay().getRotation();
                // Maps the display rotation constant to degrees. For example ROTATION_90 gives 90,
                // which computeDisplayOrientation then combines with the sensor orientation.
                switch (rotation) {
                    case Surface.ROTATION_90:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                }
                long angleCaptureEnd = SystemClock.elapsedRealtime();
                Logger2.i(logTag, "SurfaceHolder capture angle:" + angle + "  cost:" + (angleCaptureEnd - angleCaptureStart));
                mCamera.setDisplayOrientation(computeDisplayOrientation(mCameraInfo, angle));
                mCamera.setPreviewDisplay((SurfaceHolder) context.getSurface());
            } else if (context.getSurface() instanceof SurfaceTexture) {
                Logger2.i(logTag, "SurfaceTexture capture");
                mCamera.setDisplayOrientation(computeDisplayOrientation(mCameraInfo, 0));
                mCamera.setPreviewTexture((SurfaceTexture) context.getSurface());
            } else {
                Logger2.i(logTag, "no need to set surface");
                mCamera.setPreviewTexture(context.getCameraThread().getSurfaceTexture());
            }
        } catch (Throwable t) {
            Logger2.e(logTag, "setPreview failed: ", t);
            releaseCamera();
            return new Pair<>(false, 103);
        }

        return new Pair<>(true, 0);
    }

    /**
     * Chooses a focus mode in the order continuous video, fixed, infinity, and otherwise the first
     * mode the device lists. It only edits mParameters; adjustCameraParameters later pushes them
     * to the device.
     */
    private void setAutoFocus() {
        List<String> focusModes = mParameters.getSupportedFocusModes();
        String mode = null;
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            mode = Camera.Parameters.FOCUS_MODE_FIXED;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            mode = Camera.Parameters.FOCUS_MODE_INFINITY;
        } else {
            mode = SafeCollections.get(focusModes, 0);
        }
        mParameters.setFocusMode(mode);
        Logger2.i(logTag, "setAutoFocusInternal mode is " + mode);
    }

    /**
     * Turns the session's focus rectangle, given in view pixels, into one Camera.Area of weight
     * 100 in the driver's -1000 to 1000 space. It sets that area for focus and metering only when
     * the device supports at least one focus area. With no rectangle in the session nothing
     * changes.
     */
    private void setFocusRect() {
        Rect drawRect = this.context.getSession().getFocusRect();
        if (drawRect != null) {
            float viewHeight = this.context.getSession().getViewHeight();
            float viewWidth = this.context.getSession().getViewWidth();
            // View width and height come from the session so the mapping matches the view the
            // rectangle was drawn in.
            Rect rect = this.computeFocusRect(drawRect, viewWidth, viewHeight);
            if (this.mParameters.getMaxNumFocusAreas() > 0) {
                CameraContext2 currentContext = this.context;
                Camera.Area area = new Camera.Area(rect, 100);
                List<Camera.Area> areaList = new ArrayList<>();
                areaList.add(area);
                if (this.mParameters.getMaxNumFocusAreas() > 0) {
                    this.mParameters.setFocusAreas(areaList);
                } else {
                    Logger2.e(logTag, "setFocusRectInternal fail getMaxNumFocusAreas is 0");
                }

                // Metering is set separately, and only when the device reports at least one
                // metering area.
                if (this.mParameters.getMaxNumMeteringAreas() > 0) {
                    this.mParameters.setMeteringAreas(areaList);
                } else {
                    Logger2.e(logTag, "setFocusRectInternal fail getMaxNumMeteringAreas is 0");
                }
            }

            Logger2.i(logTag, "setFocusRectInternal  rect:%s viewWidth:%f viewHeight:%f", drawRect.toString(), viewWidth, viewHeight);
        }

    }

    /**
     * Reads the device parameters, chooses preview and picture sizes, fps, focus mode, focus areas
     * and the recording hint, and writes them with one setParameters call. It then queues three
     * NV21 callback buffers. Returns false when no camera is open, when parameters are null or
     * when any step throws; in the throwing case the device is released here and mCamera set to
     * null. A failure while adding buffers is only logged, and the method still returns true.
     */
    private boolean adjustCameraParameters() {
        if (mCamera == null) {
            Logger2.e(logTag, "adjustCameraParameters fail");
            return false;
        }

        try {
            mParameters = mCamera.getParameters();
            if (mParameters == null) {
                Logger2.e(logTag, "cameraParameters null");
                return false;
            }

            List<Size> previewList = Size.formatToGeneralSizeList(mParameters.getSupportedPreviewSizes());
            List<Size> pictureList = Size.formatToGeneralSizeList(mParameters.getSupportedPictureSizes());

            // The supported lists go to CameraUtils only when both are non-empty, keyed by camera
            // id 0 or 1; other ids publish nothing.
            if (previewList != null && !previewList.isEmpty() && pictureList != null && !pictureList.isEmpty()) {
                if (context.getSession().getCameraId() == 0) {
                    CameraUtils.setPictureSizes(previewList);
                    CameraUtils.setAnalysisSizes(pictureList);
                } else {
                    if (context.getSession().getCameraId() == 1) {
                        CameraUtils.setPreviewSizes(previewList);
                        CameraUtils.setRawSizes(pictureList);
                    }
                }
            }

            // A custom preview size is used only if the device lists exactly that size. Otherwise
            // a size-change event is reported and the size is chosen from the config, as on the
            // default path.
            if (context.getSession().getCustomPreviewSize() != null) {
                Size customSize = context.getSession().getCustomPreviewSize();
                if (previewList != null && previewList.contains(customSize)) {
                    context.getSession().setPreviewSize(customSize);
                } else {
                    CameraReporter.reportChangeSizeEvent(new CameraReporter.ChangeSizeInfo(
                            customSize.getWidth(), customSize.getHeight(), 1,
                            context.getSession().getCameraId(), 0));
                    context.getSession().setPreviewSize(CameraUtils.chooseSizeAndReport(previewList,
                            context.getCameraConfig().getPreviewSize(),
                            context.getCameraConfig().getPreviewSize(),
                            context.getCameraConfig().getTag()));
                }
            } else {
                context.getSession().setPreviewSize(CameraUtils.chooseSizeAndReport(previewList,
                        context.getCameraConfig().getPreviewSize(),
                        context.getCameraConfig().getPreviewSize(),
                        context.getCameraConfig().getTag()));
            }

            // The picture size is chosen from the config's picture size against the supported
            // picture list.
            context.getSession().setPictureSize(CameraUtils.chooseSizeAndReport(pictureList,
                    context.getCameraConfig().getPictureSize(),
                    context.getCameraConfig().getPictureSize(),
                    context.getCameraConfig().getTag()));

            // Sizes go into mParameters here but take effect only with the setParameters call
            // below.
            mParameters.setPreviewSize(context.getSession().getPreviewSize().getWidth(), context.getSession().getPreviewSize().getHeight());
            mParameters.setPictureSize(context.getSession().getPictureSize().getWidth(), context.getSession().getPictureSize().getHeight());

            context.getCameraThread().setTextureSize(context.getSession().getPreviewSize().getWidth(), context.getSession().getPreviewSize().getHeight());

            // The listener is told the chosen preview size and the session orientation before
            // setParameters is called.
            if (callback != null) {
                callback.onPreviewSizeUpdated(context.getSession().getPreviewSize().getWidth(), context.getSession().getPreviewSize().getHeight(),
                        context.getSession().getOrientation());
                Logger2.i(logTag, "Preview Size is " + context.getSession().getPreviewSize().toString() + "  Picture Size is " + context.getSession().getPictureSize().toString());
            }

            // These helpers only edit mParameters, so they must run before the setParameters call
            // below.
            updatePreviewParams();
            setAutoFocus();
            setFocusRect();

            if (context.getCameraConfig().isRecordingHint()) {
                mParameters.setRecordingHint(true);
            }

            // Writes all parameters at once. If the driver rejects any value, the exception takes
            // the catch path and the camera is released.
            mCamera.setParameters(mParameters);
            if (previewList != null && !previewList.isEmpty()) {
                // The first supported preview size is stored as the session default.
                context.getSession().setDefaultSize(previewList.get(0));
            }
        } catch (Exception e) {
            Logger2.e(logTag, "adjustCameraParameters " + Log.getStackTraceString(e));
            try {
                mCamera.release();
            } catch (Exception e2) {
                Logger2.e(logTag, "adjustCameraParameters: mCamera.release() ", e2);
            }
            mCamera = null;
            return false;
        }

        try {
            // An NV21 frame takes 12 bits per pixel, so a 1280x720 preview needs 1280*720*12/8 =
            // 1,382,400 bytes per buffer. Three buffers are queued, and onYuvFrame hands each one
            // back to the camera after use.
            int INTERNAL_BUFFER_SIZE = context.getSession().getPreviewSize().getWidth() * context.getSession().getPreviewSize().getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < 3; ++i) {
                byte[] cbBuffer = new byte[INTERNAL_BUFFER_SIZE];
                mCamera.addCallbackBuffer(cbBuffer);
            }
        } catch (Exception ee) {
            Logger2.e(logTag, "adjustCameraParameters: ", ee);
        }

        return true;
    }

    /**
     * Picks the target fps by priority: the session preview override if positive, else the session
     * record override if positive, else the config's preview fps. It refreshes the fps range
     * calculator from mParameters and stores the device maximum in the session. The maximum is
     * divided by 1000 because Camera1 fps ranges are scaled by 1000, so 30000 becomes 30.
     */
    private void updatePreviewParams() {

        int fps = context.getCameraConfig().getPreviewFps();
        int previewFps = context.getSession().getPreviewFpsOverride();
        if (previewFps > 0) {
            fps = previewFps;
        } else {
            int recordFps = context.getSession().getRecordFpsOverride();
            if (recordFps > 0) {
                fps = recordFps;
            }
        }

        context.getFpsRangeCalculator().updateFromParameters(mParameters);
        context.getSession().setDeviceFps(context.getFpsRangeCalculator().getMaxFps() / 1000);

        updatePreviewFps(fps);
    }

    /**
     * Decides between a fixed fps range and automatic fps and records the result in the session
     * and stats. A non-positive request becomes 15 for the "live" business id and 30 otherwise.
     * When the dynamic fps config is enabled, no range is searched and fps stays automatic.
     * Otherwise live looks for the closest range and other businesses for a matching one, falling
     * back to automatic when none is found. The return value is 0 on every path.
     */
    private int updatePreviewFps(int fpsExpect) {
        Logger2.i(logTag, "updatePreviewFpsInternalNew fps: " + fpsExpect);

        if (mCamera == null) {
            Logger2.e(logTag, "updatePreviewFpsInternal fail mCamera is null");
            return 0;
        }

        boolean isLive = SafeCollections.equals("live", context.getSession().getBusinessId());

        boolean isDeviceInWhiteList = CameraDynamicConfigManager.getInstance().getFpsConfig().getEnabled();

        if (fpsExpect <= 0) { // 未配置，用默认
            if (isLive) {
                fpsExpect = 15;
            } else {
                fpsExpect = 30;
            }
        }

        PreviewResolution fpsRange;
        if (isDeviceInWhiteList) {
            fpsRange = null;
        } else {
            if (isLive) {
                fpsRange = context.getFpsRangeCalculator().findClosestFpsRange(fpsExpect);
            } else {
                fpsRange = context.getFpsRangeCalculator().findMatchingFpsRange(fpsExpect);
            }
        }

        // Automatic mode leaves the preview fps range in mParameters as read from the device; the
        // requested fps is still stored as the target.
        if (fpsRange == null) {
            context.getSession().setAutoFps(true);
            context.getSession().setFixedFps(0);
            context.getSession().setTargetFps(fpsExpect);
            context.getStats().setTargetFps(fpsExpect);

            if (isDeviceInWhiteList) {
                Logger2.i(logTag, "fpsRange is auto select (in device white-list) ");
            } else {
                Logger2.i(logTag, "fpsRange is auto select (no match fpsRange found) ");
            }
        } else { // fps fixed
            // Fixed mode stores the requested fps as both the fixed and the target value before
            // the range is applied.
            context.getSession().setAutoFps(false);
            context.getSession().setFixedFps(fpsExpect);
            int fpsActual = fpsExpect;
            context.getSession().setTargetFps(fpsActual);
            context.getStats().setTargetFps(fpsActual);

            try {
                // Range bounds are in thousandths of a frame per second. A range of 15000 to 30000
                // is applied as is, and the listener is told 30, the upper bound divided by 1000.
                mParameters.setPreviewFpsRange(fpsRange.getWidth(), fpsRange.getHeight());

                int fps = fpsRange.getHeight() / 1000;
                Logger2.i(logTag, "onPreviewFpsUpdated fix fps 3: [" + fpsRange.getWidth() / 1000 + ", " + fpsRange.getHeight() / 1000 + "]");
                callback.onPreviewFpsUpdated(fps);
            } catch (Exception e) {
                Logger2.e(logTag, "updatePreviewFpsInternalNew Exception " + Log.getStackTraceString(e));
                return 0;
            }

        }
        return 0;
    }

    /**
     * Installs the frame callback and starts preview through the guard. Returns (false, 32) with
     * no open camera and (false, 33) when starting throws, after releasing the device and clearing
     * mCamera.
     */
    private Pair<Boolean, Integer> startPreview() {
        Logger2.i(logTag, "startPreview captureDataType:" + context.getCameraConfig().getCaptureDataType());
        if (mCamera == null) {
            Logger2.e(logTag, "startPreview fail");
            return new Pair<>(false, 32);
        }

        try {
            // The callback is installed before preview starts so the first filled buffer already
            // reaches onYuvFrame.
            setupFrameCallback();

            SensitiveApiGuard.startCameraPreview(mCamera);
        } catch (RuntimeException ex) {
            Logger2.e(logTag, "startPreview " + Log.getStackTraceString(ex));

            try {
                mCamera.release();
            } catch (Exception e3) {
                Logger2.e(logTag, "startPreview: mCamera.release() ", e3);
            }

            mCamera = null;
            return new Pair<>(false, 33);
        }

        Logger2.i(logTag, "startPreview finish");
        return new Pair<>(true, 0);
    }

    /**
     * Resets the frame timing so intervals are measured from the first frame of this preview, then
     * registers onYuvFrame. Frames arrive only in buffers queued with addCallbackBuffer.
     */
    private void setupFrameCallback() {
        if (mCamera == null) {
            return;
        }
        maxFrameInterval = 0;
        lastFrameTime = 0;
        mCamera.setPreviewCallbackWithBuffer((data, camera) -> onYuvFrame(data, camera));
    }

    /**
     * Handles one NV21 preview frame. It ignores frames from another camera or after close,
     * updates the interval statistics and reports first-frame timings once per session. It then
     * copies the data into a PddFrame, hands it to the listener and returns the byte array to the
     * camera. The copy is needed because the array goes back to the driver and a later frame
     * overwrites it.
     */
    private void onYuvFrame(byte[] data, Camera callbackCamera) {
        if (callbackCamera != mCamera) {
            Logger2.e(logTag, "Callback from a different camera. This should never happen.");
            return;
        }

        if (!isCameraOpened()) {
            Logger2.e(logTag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }

        // On the first frame lastFrameTime is seeded with the current time, so the first interval
        // is 0 instead of the full uptime.
        if (lastFrameTime == 0) {
            lastFrameTime = SystemClock.elapsedRealtime();
        }

        long timeInterval = SystemClock.elapsedRealtime() - lastFrameTime;
        if (timeInterval > maxFrameInterval) {
            maxFrameInterval = timeInterval;
        }
        // The same millisecond value becomes the frame timestamp below, multiplied by 1000*1000 to
        // give nanoseconds; 5000 ms becomes 5,000,000,000 ns.
        lastFrameTime = SystemClock.elapsedRealtime();

        // The first-frame flag lives in the session, so only the first frame after it is cleared
        // is reported. All three intervals are -1 when no positive open time was recorded.
        if (!context.getSession().isFrameReported()) {
            context.getSession().setFirstFrameTime(lastFrameTime);
            Logger2.i(logTag, "listenForFirstYUVFrame.");
            context.getSession().setFrameReported(true);
            if (!context.getSession().isFirstFrameReportDisabled()) {
                Map<String, Long> fstFrameEventData = new HashMap<>();
                long openTime = context.getSession().getOpenTime();
                SafeCollections.put(fstFrameEventData, "from_open_to_opened",
                        openTime > 0 ? context.getSession().getPreviewTime() - openTime : -1L);
                SafeCollections.put(fstFrameEventData, "from_opened_to_frame",
                        openTime > 0 ? context.getSession().getFirstFrameTime() - context.getSession().getPreviewTime() : -1L);
                SafeCollections.put(fstFrameEventData, "from_open_to_frame",
                        openTime > 0 ? context.getSession().getFirstFrameTime() - openTime : -1L);
                context.getReporter().reportFstFrameEvent(fstFrameEventData);
            }
        }

        PddFrame.ByteBufferFrame frame = null;

        // Capture data type 0 copies into a direct ByteBuffer, taken from the shared pool when the
        // session enables it and freshly allocated otherwise. Any other type copies into a heap
        // array that may be cropped.
        if (context.getCameraConfig().getCaptureDataType() == 0) {
            try {
                if (context.getSession().isUseByteBufferPool()) {
                    PddFrame.PddFrameManager.FrameBuffer frameBuffer = PddFrame.PddFrameManager.getInstance().allocateBuffer(data.length);
                    // put moves the buffer position to the end, so the rewind that follows sets it
                    // back to 0 and readers see the whole frame.
                    frameBuffer.byteBuffer.put(data);
                    ((Buffer) frameBuffer.byteBuffer).rewind();
                    frame = new PddFrame.ByteBufferFrame(1, frameBuffer, context.getSession().getPreviewSize().getWidth(),
                            context.getSession().getPreviewSize().getHeight(),
                            context.getSession().getOrientation(),
                            lastFrameTime * 1000 * 1000);
                } else {
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
                    byteBuffer.put(data);
                    ((Buffer) byteBuffer).rewind();
                    frame = new PddFrame.ByteBufferFrame(1, byteBuffer, context.getSession().getPreviewSize().getWidth(),
                            context.getSession().getPreviewSize().getHeight(),
                            context.getSession().getOrientation(),
                            lastFrameTime * 1000 * 1000);
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory drops only this frame; the exposure detector is told, and
                // the buffer is still returned to the camera below.
                Logger2.e(logTag, " out of memory 1", e);
                context.getSession().getExposureDetector().onOomFrame();
            }

        } else {
            try {
                byte[] dataHardKeep = new byte[data.length];
                System.arraycopy(data, 0, dataHardKeep, 0, data.length);
                // Cropping needs crop enabled and a positive screen width and height. The
                // rectangle comes from orientation, preview size and screen size, and the frame
                // then takes the rectangle's width and height instead of the preview size.
                if (context.getCameraConfig().isCropEnabled() && context.getScreenWidth() > 0 && context.getScreenHeight() > 0) {
                    CameraUtils.CropRect rect = CameraUtils.computeCropRect(context.getSession().getOrientation(),
                            context.getSession().getPreviewSize().getWidth(),
                            context.getSession().getPreviewSize().getHeight(),
                            context.getScreenWidth(),
                            context.getScreenHeight());
                    byte[] dstData = CameraUtils.cropNv21(dataHardKeep,
                            context.getSession().getPreviewSize().getWidth(),
                            context.getSession().getPreviewSize().getHeight(),
                            rect.left, rect.top, rect.width, rect.height);
                    frame = new PddFrame.ByteBufferFrame(1, dstData,
                            rect.width, rect.height,
                            context.getSession().getOrientation(),
                            lastFrameTime * 1000 * 1000);
                } else {
                    frame = new PddFrame.ByteBufferFrame(1, dataHardKeep,
                            context.getSession().getPreviewSize().getWidth(),
                            context.getSession().getPreviewSize().getHeight(),
                            context.getSession().getOrientation(),
                            lastFrameTime * 1000 * 1000);
                }
            } catch (OutOfMemoryError e) {
                Logger2.e(logTag, " out of memory 2", e);
                context.getSession().getExposureDetector().onOomFrame();
            }
        }

        // frame is null when allocation failed, and with no listener the copy is simply dropped.
        if (frame != null && callback != null) {
            callback.onFrameAvailable(frame);
        }

        try {
            // Buffered callbacks need each array handed back to the camera's queue; without it the
            // three queued buffers run out and the camera stops delivering frames.
            callbackCamera.addCallbackBuffer(data);
        } catch (Exception e) {
            Logger2.e(logTag, "listenForYUVFrames: callbackCamera.addCallbackBuffer ", e);
        }
    }


    /**
     * Returns the degrees passed to setDisplayOrientation. For a front camera the sum is mirrored:
     * sensor 270 with screen 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. For a back camera
     * the screen angle is subtracted: sensor 90 with screen 0 gives (90-0+360)%360 = 90. Adding
     * 360 before the modulo keeps the result between 0 and 359.
     */
    private int computeDisplayOrientation(Camera.CameraInfo info, int screenOrientationDegrees) {
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + screenOrientationDegrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - screenOrientationDegrees + 360) % 360;
        }

        return result;
    }

    /**
     * Releases the device; a RuntimeException escaping releaseCamera is logged rather than passed
     * to the caller.
     */
    @Override
    public void closeCameraDevice() {
        Logger2.i(logTag, "closeCameraInternal");
        try {
            releaseCamera();
        } catch (RuntimeException e) {
            Logger2.e(logTag, "closeCameraInternal " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void preloadWithListener(int beginnerCameraFacing, String bizId, IntCallback finishCallback) {

    }

    /**
     * Reads fresh parameters from the device, sets the mode string from flashModeName and writes
     * them back. The session flash state is updated only after a successful write, and any nonzero
     * mode counts as on. A RuntimeException leaves the session unchanged and reports a failure
     * result instead.
     */
    @Override
    protected void setFlashModeValue(int flashMode) {
        Logger2.i(logTag, "setFlashModeInternal: " + flashMode);

        if (mCamera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters == null) {
                Logger2.e(logTag, "setFlashModeInternal fail parameters is null");
                return;
            }

            parameters.setFlashMode(flashModeName(flashMode));
            mCamera.setParameters(parameters);
            context.getSession().setFlashState(flashMode != 0, flashMode);
            context.getReporter().reportActionResultEvent(3, 0);
        } catch (RuntimeException e) {
            Logger2.e(logTag, "setFlashModeInternal fail RuntimeException " + Log.getStackTraceString(e));
            context.getReporter().reportActionResultEvent(3, 8);
        }
    }

    // 0.0,0.0 ~ width,height  ==> -1000,-1000 ~ 1000,1000
    private Rect computeFocusRect(Rect point, float width, float height) {
        // Both corners are mapped separately, and the mapping may reverse an axis, so left/right
        // and top/bottom are put back in order to form a valid Rect.
        int[] ltPoint = toCameraPoint(point.left, point.top, width, height);
        int[] rbPoint = toCameraPoint(point.right, point.bottom, width, height);

        int l = SafeCollections.get(ltPoint, 0);
        int r = SafeCollections.get(rbPoint, 0);
        if (l > r) {
            int tmp = l;
            l = r;
            r = tmp;
        }
        int t = SafeCollections.get(ltPoint, 1);
        int b = SafeCollections.get(rbPoint, 1);
        if (t > b) {
            int tmp = t;
            t = b;
            b = tmp;
        }

        return new Rect(l, t, r, b);
    }

    /**
     * Maps a view point into preview pixels through CoordinateMapper, using the session
     * orientation, then scales each axis to -1000..1000. With a 1280-wide preview, x = 640 gives
     * 640/1280*2000-1000 = 0 and x = 0 gives -1000. The result is truncated to int.
     */
    private int[] toCameraPoint(double x, double y, float width, float height) {
        int[] cameraPoint = new int[2];

        int[] point = CoordinateMapper.mapPoint(x, y, new Size((int) width, (int) height),
                context.getSession().getPreviewSize(), context.getSession().getOrientation());

        cameraPoint[0] = Double.valueOf((float) SafeCollections.get(point, 0) / context.getSession().getPreviewSize().getWidth() * 2000 - 1000).intValue();
        cameraPoint[1] = Double.valueOf((float) SafeCollections.get(point, 1) / context.getSession().getPreviewSize().getHeight() * 2000 - 1000).intValue();

        return cameraPoint;
    }

    /**
     * Returns the largest zoom as a factor; Camera1 zoom ratios are in hundredths, so a top ratio
     * of 400 gives 4.0. A value below 1 is multiplied by 10, so 0.4 becomes 4.0. Returns 1 when no
     * camera is open, zoom is unsupported or reading fails. Each call reads parameters from the
     * device and reports a result event.
     */
    public float getMaxZoom() {
        if (mCamera == null) {
            Logger2.e(logTag, "getMaxZoom fail");
            return 1;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters == null || !parameters.isZoomSupported()) {
                context.getReporter().reportActionResultEvent(15, 4);
                return 1;
            }

            Float ratio = parameters.getZoomRatios().get(parameters.getMaxZoom()) / 100.0f;
            if (ratio < 1) {
                ratio *= 10;
            }

            context.getReporter().reportActionResultEvent(15, 0);
            return ratio;
        } catch (Exception e) {
            Logger2.e(logTag, "getMaxZoom ", e);
            context.getReporter().reportActionResultEvent(15, 8);
            return 1;
        }
    }

    /**
     * Maps the requested factor linearly onto the device ratio list and clamps it to the list's
     * ends. The zoom is applied only when the computed value is itself in the list: by smooth zoom
     * when supported, by setParameters otherwise. If the value is not in the list, nothing is
     * changed or reported.
     */
    @Override
    protected void setZoomRatio(float zoom) {
        Logger2.i(logTag, "setZoomInternal: " + zoom);

        if (mCamera == null) {
            Logger2.e(logTag, "setZoomInternal fail camera is null");
            return;
        }

        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            Logger2.e(logTag, "setZoomInternal getParameters fail exception:" + Log.getStackTraceString(e));
            context.getReporter().reportActionResultEvent(18, 8);
        }

        if (parameters == null || !parameters.isZoomSupported()) {
            context.getReporter().reportActionResultEvent(18, 4);
            return;
        }

        List<Integer> zoomRatios = parameters.getZoomRatios();
        int maxZoom = parameters.getMaxZoom();
        // target = ratio[0] + (zoom-1)/getMaxZoom()*(ratio[max]-ratio[0]). With ratios 100 to 400
        // and a max of 4.0, zoom 2.5 gives 100 + 1.5/4*300 = 212.5, truncated to 212. getMaxZoom
        // reads parameters again and reports its own result event.
        int originZoom = (int) (NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, 0)) + (zoom - 1) / getMaxZoom()
                * (NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, maxZoom))
                - NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, 0))));
        if (originZoom < NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, 0))) {
            originZoom = NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, 0));
        }
        if (originZoom > NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, maxZoom))) {
            originZoom = NullUnboxGuard.intValue(SafeCollections.get(zoomRatios, maxZoom));
        }

        if (parameters.isSmoothZoomSupported()) {
            mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                @Override
                public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                }
            });

            // startSmoothZoom and setZoom take an index, so the matched ratio is turned back into
            // its position in the list.
            if (zoomRatios.indexOf(originZoom) != -1) {
                try {
                    mCamera.startSmoothZoom(zoomRatios.indexOf(originZoom));
                    context.getSession().setZoom(zoom);
                    context.getReporter().reportActionResultEvent(18, 0);
                } catch (Exception e) {
                    Logger2.e(logTag, "setZoomInternal fail 1 exception:" + Log.getStackTraceString(e));
                    context.getReporter().reportActionResultEvent(18, 8);
                }
            }
        } else {
            if (zoomRatios.indexOf(originZoom) != -1) {
                try {
                    parameters.setZoom(zoomRatios.indexOf(originZoom));

                    mCamera.setParameters(parameters);
                    context.getSession().setZoom(zoom);
                    context.getReporter().reportActionResultEvent(18, 0);
                } catch (Exception e) {
                    Logger2.e(logTag, "setZoomInternal fail 2 exception:" + Log.getStackTraceString(e));
                    context.getReporter().reportActionResultEvent(18, 8);
                }
            }
        }
    }

    /**
     * Maps the flash code to Camera1 flash mode strings: 0 off, 1 on, 2 torch, 3 auto; any other
     * code maps to off.
     */
    private String flashModeName(int flashMode) {
        if (flashMode == 2) {
            return "torch";
        } else if (flashMode == 1) {
            return "on";
        } else if (flashMode == 0) {
            return "off";
        } else if (flashMode == 3) {
            return "auto";
        }

        return "off"; // default: keep flash off
    }
}
