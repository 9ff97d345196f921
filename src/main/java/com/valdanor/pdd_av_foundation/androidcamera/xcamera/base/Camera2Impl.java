/*
 * Runs one Android Camera2 device for the camera layer: it picks a camera id, reads its
 * characteristics to choose preview, high-res preview and JPEG sizes, opens the device, feeds YUV
 * and JPEG image readers plus the display surface into a capture session, and then tunes the
 * repeating request. Opening is asynchronous: startOpen or preloadWithListener submit the open,
 * DeviceStateCallback.onOpened calls startCameraPreview, and SessionStateCallback.onConfigured
 * stores the session, applies parameters and notifies the waiting listener. A device-state number
 * in the shared camera stats, logged as 1 PRELOADING, 2 PRELOADED, 3 OPENING and 4 OPENED, decides
 * which callbacks act.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.androidcamera.image.PreviewResolution;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CoordinateMapper;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IntCallback;
import com.valdanor.pdd_av_foundation.androidcamera.reader.CameraImageReader;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.CameraWatchdog;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.takepic.Camera2TakePicHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.PddFrameManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.appstate.AppStateHelper;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every change to flash, zoom, fps, focus, noise or edge mode edits the single stored request
 * builder and then resends it through applyRepeatingRequest, so settings set earlier stay in force
 * until overwritten. Results of opening reach callers only through openListener, preLoadListener
 * or the base-class callback, never through return values of the public open methods.
 */
public class Camera2Impl extends BaseCameraImpl {

    /**
     * Weight given to the single focus and exposure metering rectangle in applyFocusRect; 1000
     * matches MeteringRectangle.METERING_WEIGHT_MAX. The field is static and not final, so a
     * change applies to every instance.
     */
    public static int meteringWeight = 1000;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Built in startCameraPreview, then edited by the setters below; applyRepeatingRequest also
     * replaces it with whatever builder it is given, even when it then fails.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Set only in handleConfigured once a session is configured and cleared by
     * closePreviewCaptureSession; while it is null applyRepeatingRequest returns 6 and nothing is
     * sent.
     */
    private CameraCaptureSession captureSession;
    /**
     * Preview surfaces mirror the two YUV readers: updatePreviewSurfaces fills them from the
     * readers and releasePreviewReaders nulls them together with the readers.
     */
    private Surface previewSurface;
    private Surface preview1080pSurface;
    /**
     * Filled by updatePictureSurface from the JPEG reader and added to every session's outputs;
     * releasePictureReader does not clear it, the next updatePictureSurface replaces it.
     */
    private Surface pictureSurface;
    private CameraImageReader previewReader;
    private CameraImageReader preview1080pReader;
    private CameraImageReader pictureReader;
    private DeviceStateCallback deviceCallback;
    private SessionStateCallback sessionCallback;
    /**
     * Created in the constructor and attached to every preview reader, so frames from either YUV
     * reader go to onFrameCaptured.
     */
    private FrameListener frameListener;
    /**
     * Recreated on each startCameraPreview; supplies the capture callback passed with every
     * repeating request and the sensitivity value read by getCaptureStatus.
     */
    private Camera2TakePicHelper captureHelper;
    /**
     * Chooses the source tag written on each preview frame: 1 when true, 2 when false.
     */
    private boolean frameFlag;
    private float zoomLevel = 0.0f;
    /**
     * Pending listener for a normal open; every path that reports success or an error to it sets
     * it back to null, so it hears at most one result per open.
     */
    private CameraOpenListener openListener;
    /**
     * Listener for preloading; unlike openListener it is never cleared after being notified, so a
     * later error in a preload state can reach it again.
     */
    private IntCallback preLoadListener;
    /**
     * Taken from DEPTH_DEPTH_IS_EXCLUSIVE on API 23 and above; false when the key is absent, and
     * left unchanged on older releases.
     */
    private boolean depthIsExclusive;
    /**
     * Read once per instance from remote configuration with "60" as the default string and 60 as
     * the parser fallback.
     */
    private int maxFocusingCount = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.max_focusing_count", "60"), 60);
    /**
     * Read once per instance from an A/B value with 5000 as both the default string and the parser
     * fallback.
     */
    private int delayMs = IntConfigParser.parseInt(AbTestManager.getValue("delay_ms", "5000"), 5000);
    private boolean catchCloseNpe = AbTestManager.getBoolean("catch_close_npe_749", true);

    /**
     * The log tag joins the instance id with a hash of this object so log lines from several
     * instances can be told apart.
     */
    public Camera2Impl(String instanceId, CameraContext2 context, CameraEventListener listener) {
        super(instanceId, context, listener);
        this.frameListener = frame -> onFrameCaptured(frame);
        this.logTag = new StringBuilder(instanceId)
                .append("#Camera2Impl#")
                .append(SafeCollections.hash(this))
                .toString();
        Logger2.i(logTag, "new Camera2Impl");

        // Both callbacks hold this instance only through a WeakReference; once it is collected
        // their methods return early instead of touching its fields.
        deviceCallback = new DeviceStateCallback(this, logTag);
        sessionCallback = new SessionStateCallback(this, logTag);
    }

    /**
     * Returns 0 when the request was sent, 6 when no session is configured yet, 7 when the builder
     * is null and 8 when setRepeatingRequest throws. The builder is stored before the checks, so
     * even a failing call makes it the current builder.
     */
    public int applyRepeatingRequest(CaptureRequest.Builder builder, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        this.captureRequestBuilder = builder;

        if (captureSession == null) {
            return 6;
        }
        if (this.captureRequestBuilder == null) {
            return 7;
        }

        try {
            Logger2.i(logTag, "setRepeatingRequest begin");

            // build() snapshots the builder's current values, so later set() calls have no effect
            // on the camera until this method runs again.
            captureSession.setRepeatingRequest(builder.build(), callback, handler);

            Logger2.i(logTag, "setRepeatingRequest succ");
            return 0;
        } catch (final Exception e) {
            Logger2.e(logTag, "resetCaptureRequest error " + Log.getStackTraceString(e));
            return 8;
        }
    }

    /**
     * Null until startCameraPreview creates the helper; Camera2 accepts a null capture callback,
     * so requests still go out without per-frame results.
     */
    private CameraCaptureSession.CaptureCallback getCaptureCallback() {
        if (captureHelper == null) {
            return null;
        }
        return captureHelper.getCaptureCallback();
    }

    public int getOrientation() {
        return context.getCameraStats().getOrientation();
    }

    /**
     * Returns null before any characteristics are read. Otherwise each call reports action event 4
     * with result 0 when the device lists modes and 4 when it lists none, and returns the raw
     * array, which may be null.
     */
    public int[] getNoiseReductionModes() {
        if (cameraCharacteristics == null) {
            Logger2.i(logTag, "getSupportNoiseReductionModes false mCameraCharacteristics null");
            return null;
        }
        int[] modes = cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        getReporter().reportActionResultEvent(4, modes != null ? 0 : 4);
        return modes;
    }

    /**
     * Same pattern as getNoiseReductionModes but for edge modes, reported as action event 7 with
     * result 0 or 4.
     */
    public int[] getEdgeModes() {
        if (cameraCharacteristics == null) {
            Logger2.i(logTag, "getSupportEdgeModes false mCameraCharacteristics null");
            return null;
        }
        int[] modes = cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
        getReporter().reportActionResultEvent(7, modes != null ? 0 : 4);
        return modes;
    }

    /**
     * Writes FLASH_MODE into the builder, marks the capture helper as having a flash change
     * pending, then resends the request. Camera stats record the new flash state only when the
     * send returned 0; any non-zero mode counts as on, so FLASH_MODE_TORCH (2) records on and
     * FLASH_MODE_OFF (0) records off. Only code 8, a thrown send, is reported as action event 3;
     * codes 6 and 7 are just logged.
     */
    @Override
    protected void setFlashModeValue(int flashMode) {
        Logger2.i(logTag, "setFlashModeInternal: " + flashMode);

        if (captureRequestBuilder == null) {
            Logger2.i(logTag, "setFlashModeInternal fail mCaptureRequestBuilder is null");
            return;
        }

        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, Integer.valueOf(flashMode));
        captureHelper.setFlashPending(true);
        final int ret = applyRepeatingRequest(captureRequestBuilder, getCaptureCallback(), context.getCameraHandler().getOriginHandler());
        if (ret == 0) {
            context.getCameraStats().setFlashState(flashMode != 0, flashMode);
        } else {
            Logger2.e(logTag, "setFlashModeInternal fail");

            if (ret == 8) {
                getReporter().reportActionResultEvent(3, ret);
            }
        }
    }

    /**
     * Zooms by shrinking SCALER_CROP_REGION around the centre of the sensor active array. Needs
     * the builder, the characteristics and the camera manager; without any of them it returns
     * silently with nothing reported.
     */
    @Override
    protected void setZoomRatio(float zoomRatio) {
        if (captureRequestBuilder == null) {
            Logger2.i(logTag, "setZoomInternal fail mCaptureRequestBuilder is null");
            return;
        }

        if (cameraCharacteristics == null) {
            return;
        }

        if (cameraManager == null) {
            return;
        }

        Logger2.i(logTag, "setZoom: " + zoomRatio);

        Float maxDiditalZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        Rect activeRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        if (maxDiditalZoom != null && activeRect != null) {
            // The smallest crop allowed is the active array divided by the maximum digital zoom;
            // differW and differH are how far the crop may shrink in each axis. With a 4000x3000
            // array and max zoom 4: minW 1000, minH 750, differW 3000, differH 2250.
            int minW = (int) (activeRect.width() / NullUnboxGuard.unboxFloat(maxDiditalZoom));
            int minH = (int) (activeRect.height() / NullUnboxGuard.unboxFloat(maxDiditalZoom));
            int differW = activeRect.width() - minW;
            int differH = activeRect.height() - minH;

            float value = zoomRatio;
            // Ratios above the device maximum are clamped to it, so a request of 10 on a max-4
            // device behaves like 4.
            if (value >= NullUnboxGuard.unboxFloat(maxDiditalZoom)) {
                value = NullUnboxGuard.unboxFloat(maxDiditalZoom);
            }

            int cropW = 0;
            int cropH = 0;
            // Ratios of 1.0 or below keep both insets at 0, giving the full active array as the
            // crop.
            if (value > 1.0f) {
                // Each inset is differ / maxZoom / 2 * value. With the numbers above and value 2:
                // cropW = 3000/4/2*2 = 750, cropH = 2250/4/2*2 = 562 after truncation, giving
                // Rect(750, 562, 3250, 2438). At value 4 the insets reach 1500 and 1125, leaving
                // exactly the 1000x750 minimum crop.
                cropW = (int) (differW / NullUnboxGuard.unboxFloat(maxDiditalZoom) / 2 * value);
                cropH = (int) (differH / NullUnboxGuard.unboxFloat(maxDiditalZoom) / 2 * value);
            }
            Logger2.i(logTag, "setZoom ratio:" + value);

            Rect cropRegion = new Rect(cropW, cropH, activeRect.width() - cropW, activeRect.height() - cropH);
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            final int ret = applyRepeatingRequest(captureRequestBuilder, getCaptureCallback(), context.getCameraHandler().getOriginHandler());
            // The clamped ratio is stored in the stats even when the request failed to send.
            context.getCameraStats().setZoom(value);

            // Only a successful send (0) or a thrown send (8) is reported as action event 18;
            // codes 6 and 7 go unreported.
            if (ret == 0 || ret == 8) {
                getReporter().reportActionResultEvent(18, ret);
            }
        } else {
            // Devices that do not expose max digital zoom or the active array size get action
            // event 18 with result 4 and no crop change.
            getReporter().reportActionResultEvent(18, 4);
        }
    }

    /**
     * Returns the capture helper's sensitivity, or -1 before the helper exists; onFrameCaptured
     * stores this as the capture status, where the values 3 and 4 trigger noise-reduction and
     * edge-mode updates.
     */
    public int getCaptureStatus() {
        if (captureHelper == null) {
            return -1;
        }
        return captureHelper.getSensitivity();
    }

    @Override
    public void startOpen(int cameraId, boolean isPreOpen, CameraOpenListener listener) {
        Logger2.i(Camera2Impl.class.getSimpleName(), "openCameraInternal targetCameraId: %d, skipLoad: %b", cameraId, isPreOpen);

        if (!isPreOpen) {
            context.getCameraStats().setDeviceState(0);
            Pair<String, Integer> chooseInfo = chooseCamera(cameraId);
            if (chooseInfo.first == null) {
                if (listener != null) {
                    Logger2.e(Camera2Impl.class.getSimpleName(), "openCameraInternal error, new CHOOSE CAMERA ID FAILED");
                    listener.onCameraOpenError(NullUnboxGuard.unboxInteger(chooseInfo.second));
                }
                return;
            }

            String safeCameraId = chooseInfo.first;
            context.getCameraStats().setDeviceState(1);
            if (!retrieveCameraParams(cameraManager, safeCameraId)) {
                if (listener != null) {
                    Logger2.e(Camera2Impl.class.getSimpleName(), "openCameraInternal error RETRIEVE_CAMERA_PARAMS_FAILED");
                    listener.onCameraOpenError(5);
                }
                return;
            }
            // The listener is stored before the open is submitted so the device and session
            // callbacks can reach it; on a synchronous failure it is cleared again so the error is
            // delivered only once, directly below.
            openListener = listener;
            Pair<Boolean, Integer> ret = openCameraDevice(safeCameraId);
            if (!NullUnboxGuard.unboxBoolean(ret.first)) {
                Logger2.e(Camera2Impl.class.getSimpleName(), "openCameraInternal error openCameraDevice");
                openListener = null;
                if (listener != null) {
                    listener.onCameraOpenError(NullUnboxGuard.unboxInteger(ret.second));
                }
                return;
            }
            // State 2 means the open request was submitted, not that the device is open; the
            // device arrives later in DeviceStateCallback.onOpened.
            context.getCameraStats().setDeviceState(2);
        } else {
            openListener = listener;
            // The preloaded session was configured without sending a request (see
            // updateCameraPreviewNoOpen), so this first send is what starts frames flowing; a
            // non-zero result is reported as error 1.
            final int ret = applyRepeatingRequest(getCaptureRequestBuilder(), getCaptureCallback(), context.getCameraHandler().getOriginHandler());
            if (ret != 0) {
                Logger2.e(Camera2Impl.class.getSimpleName(), "openCameraInternal error resetCaptureRequest");
                listener.onCameraOpenError(1);
                return;
            }

            // Success is reported at once only when the state already reads 3; otherwise
            // openListener stays pending for handleConfigured or an error callback.
            if (context.getCameraStats().getDeviceState() == 3) {
                if (openListener != null) {
                    openListener.onCameraOpened();
                    openListener = null;
                }
            }
        }
    }

    @Override
    public void preloadWithListener(int cameraId, String from, IntCallback listener) {
        Logger2.i(Camera2Impl.class.getSimpleName(), "preLoadCameraInternal: %d", cameraId);

        Pair<String, Integer> chooseInfo = chooseCamera(cameraId);
        preLoadListener = listener;
        if (chooseInfo.first == null) {
            if (listener != null) {
                Logger2.e(Camera2Impl.class.getSimpleName(), "preLoadCameraInternal error chooseCamera");
                listener.onIntChange(NullUnboxGuard.unboxInteger(chooseInfo.second));
            }
            return;
        }

        String safeCameraId = chooseInfo.first;
        if (!retrieveCameraParams(cameraManager, safeCameraId)) {
            if (listener != null) {
                Logger2.e(Camera2Impl.class.getSimpleName(), "preLoadCameraInternal error retrieveCameraParams");
                listener.onIntChange(5);
            }
            return;
        }
        Pair<Boolean, Integer> ret = openCameraDevice(safeCameraId);
        if (!NullUnboxGuard.unboxBoolean(ret.first)) {
            Logger2.e(Camera2Impl.class.getSimpleName(), "preLoadCameraInternal error openCameraDevice");
            if (listener != null) {
                listener.onIntChange(NullUnboxGuard.unboxInteger(ret.second));
            }
        }
    }

    @Override
    public void closeCameraDevice() {
        Logger2.i(logTag, "closeCameraInternal");

        // Readers drop their frame listener before closing, so a closing reader no longer hands
        // frames to onFrameCaptured.
        releasePreviewReaders();
        releasePictureReader();
        closePreviewCaptureSession();

        PddFrameManager.getInstance().clear();

        if (cameraDevice != null) {

            try {
                // Any exception from close() is only logged; the watchdog is still told the device
                // closed and the reference is still dropped.
                cameraDevice.close();
            } catch (Exception e) {
                Logger2.e(logTag, "closeCameraInternal: ", e);
            }
            CameraWatchdog.getInstance().onCamera2Closed(cameraDevice);
            cameraDevice = null;
        }
    }

    /**
     * Receives every frame from either YUV reader on the reader's handler. Frames arriving after
     * the camera stops counting as opened are dropped without reaching the callback.
     */
    private void onFrameCaptured(FrameBuffer2 frame) {
        if (!isCameraOpened()) {
            Logger2.e(logTag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }

        // Frames from these readers are treated as ByteBufferFrame; the source tag comes from
        // frameFlag.
        ByteBufferFrame byteBufferFrame = (ByteBufferFrame) frame;
        byteBufferFrame.setFrameSource(frameFlag ? 1 : 2);

        context.getCameraStats().setCaptureStatus(getCaptureStatus());

        // The first frame after the reported flag is reset records the first-frame time and,
        // unless disabled, reports three durations.
        if (!context.getCameraStats().isFrameReported()) {
            Logger2.i(logTag, "listenForFirstYUVFrame.");

            // The frame timestamp is divided by 1,000,000 before being stored, so a timestamp of
            // 5,000,000,000 becomes 5000.
            context.getCameraStats().setFirstFrameTime(byteBufferFrame.getTimestamp() / 1000000);
            context.getCameraStats().setFrameReported(true);

            if (!context.getCameraStats().isFirstFrameReportDisabled()) {
                HashMap<String, Long> frameInfo = new HashMap<>();
                long openTime = context.getCameraStats().getOpenTime();
                // With open time 1000, preview time 1300 and first frame 1450 the report holds
                // 300, 150 and 450; when the open time is 0 or less all three are -1.
                SafeCollections.put((Map) frameInfo, "from_open_to_opened", openTime > 0 ? (context.getCameraStats().getPreviewTime() - openTime) : -1);
                SafeCollections.put((Map) frameInfo, "from_opened_to_frame", openTime > 0 ? (context.getCameraStats().getFirstFrameTime() - context.getCameraStats().getPreviewTime()) : -1);
                SafeCollections.put((Map) frameInfo, "from_open_to_frame", openTime > 0 ? (context.getCameraStats().getFirstFrameTime() - openTime) : -1);
                getReporter().reportFstFrameEvent(frameInfo);
            }
        }

        // The frame is handed to the callback before the frame counter increments and before any
        // request update below.
        if (callback != null) {
            callback.onFrameAvailable(frame);
        }

        context.getCameraStats().incrementFrameCount();
        int status = context.getCameraStats().getCaptureStatus();
        // The status is re-read from the stats just updated; while it stays 3 or 4 every frame
        // re-applies noise reduction or edge mode and resends the repeating request.
        if (status == 3) {
            applyNoiseReduction();
        } else if (status == 4) {
            applyEdgeMode();
        }
    }

    /**
     * Releases the standard and high-res preview readers independently, nulling each reader
     * together with its surface so createCaptureRequestBuilder and startCameraPreview see only
     * live surfaces.
     */
    private void releasePreviewReaders() {
        if (previewReader != null) {
            Logger2.i(logTag, "releasePreviewImageReader");
            previewReader.removeFrameListener();
            previewReader.close();
            previewReader = null;
            previewSurface = null;
        }

        if (preview1080pReader != null) {
            Logger2.i(logTag, "releasePreviewImageReader 1080p");
            preview1080pReader.removeFrameListener();
            preview1080pReader.close();
            preview1080pReader = null;
            preview1080pSurface = null;
        }
    }

    /**
     * Refreshes a surface only for a reader that exists; a missing reader leaves its surface null
     * as releasePreviewReaders set it.
     */
    private void updatePreviewSurfaces() {
        if (previewReader != null) {
            previewSurface = previewReader.getSurface();
        }
        if (preview1080pReader != null) {
            preview1080pSurface = preview1080pReader.getSurface();
        }
    }

    /**
     * Closes the JPEG reader after detaching its frame listener; pictureSurface is left for
     * updatePictureSurface to overwrite.
     */
    private void releasePictureReader() {
        if (pictureReader != null) {
            Logger2.i(logTag, "releasePictureImageReader");
            pictureReader.removeFrameListener();
            pictureReader.close();
            pictureReader = null;
        }
    }

    /**
     * Throws if called before the JPEG reader is built; startCameraPreview builds it on the line
     * before calling this.
     */
    private void updatePictureSurface() {
        if (pictureReader == null) {
            throw new IllegalStateException(" mPictureImageReader == null");
        }
        pictureSurface = pictureReader.getSurface();
    }

    /**
     * Only SecurityException from close() is caught and logged; any other exception propagates,
     * and the field is cleared only when close() returns or throws SecurityException.
     */
    private void closePreviewCaptureSession() {
        if (captureSession != null) {
            Logger2.i(logTag, "closePreviewCaptureSession");

            try {
                captureSession.close();
            } catch (SecurityException e) {
                Logger2.i(logTag, e.toString());
            }
            captureSession = null;
        }
    }

    /**
     * Picks TEMPLATE_RECORD when the config asks for a recording hint and TEMPLATE_PREVIEW
     * otherwise, then adds one YUV target and, when present, the display surface. The chosen YUV
     * target is recorded through setHighResPreviewUsed so other code knows which resolution feeds
     * frames.
     */
    private CaptureRequest.Builder createCaptureRequestBuilder() throws CameraAccessException {
        int templateType = CameraDevice.TEMPLATE_RECORD;
        try {
            if (!context.getCameraConfig().isRecordingHint()) {
                templateType = CameraDevice.TEMPLATE_PREVIEW;
            } else {
                templateType = CameraDevice.TEMPLATE_RECORD;

            }
            Logger2.i(logTag, "createCaptureRequestBuilder = " + templateType);
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(templateType);

            // In single-preview mode only one YUV reader was built, so whichever surface is
            // non-null is the target; the high-res flag is not consulted here.
            if (context.getCameraStats().singlePreview) {
                Logger2.i(logTag, "createCaptureRequestBuilder: singlePreview");
                if (preview1080pSurface != null) {
                    builder.addTarget(preview1080pSurface);
                    context.getCameraStats().setHighResPreviewUsed(true);
                } else {
                    builder.addTarget(previewSurface);
                    context.getCameraStats().setHighResPreviewUsed(false);
                }
            } else if (context.getCameraStats().isHighResPreviewEnabled()) {
                if (preview1080pSurface != null) {
                    builder.addTarget(preview1080pSurface);
                    context.getCameraStats().setHighResPreviewUsed(true);
                } else {
                    builder.addTarget(previewSurface);
                    context.getCameraStats().setHighResPreviewUsed(false);
                }
            } else {
                builder.addTarget(previewSurface);
                context.getCameraStats().setHighResPreviewUsed(false);
            }

            // A SurfaceHolder contributes its own Surface; a SurfaceTexture is wrapped in a new
            // Surface; any other object adds no display target.
            if (context.getSurface() instanceof SurfaceHolder) {
                Logger2.i(logTag, "SurfaceHolder capture");
                builder.addTarget(((SurfaceHolder) context.getSurface()).getSurface());
            } else if (context.getSurface() instanceof SurfaceTexture) {
                Logger2.i(logTag, "SurfaceTexture capture");
                builder.addTarget(new Surface((SurfaceTexture) context.getSurface()));
            } else {
                Logger2.i(logTag, "no need to set surface");
            }
            return builder;
        } catch (IllegalArgumentException i) {
            Logger2.e(logTag, "the templateType " +
                    templateType + "is not supported by this device.");
            throw i;
        }
    }

    /**
     * Rebuilds readers and the capture session for the current device and returns (true, 0) once
     * session creation was requested; the outcome arrives later in SessionStateCallback. Returns
     * (false, 31) with no device and (false, 33) when readers, the builder or the session request
     * throw.
     */
    public Pair<Boolean, Integer> startCameraPreview() {
        if (cameraDevice == null) {
            Logger2.w(logTag, "startCameraPreview: not ready to start camera preview, reason: mCameraDevice is null");
            return new Pair<>(false, 31);
        }
        Logger2.i(logTag, "startPreview captureDataType:" + context.getCameraConfig().getCaptureDataType());

        releasePreviewReaders();
        try {
            // Single-preview mode builds one YUV reader: the high-res one when single-preview
            // 1080p is on, high-res preview is enabled and a high-res size was found, otherwise
            // the standard preview-size reader.
            if (context.getCameraStats().singlePreview) {
                if (context.getCameraStats().singlePreview1080p && context.getCameraStats().isHighResPreviewEnabled() && context.getCameraStats().getHighResPreviewSize() != null) {
                    Logger2.i(logTag, "startPreview: singlePreview 1080p");
                    preview1080pReader = new CameraImageReader(context.getContext(),
                            context.getCameraStats().getHighResPreviewSize().getWidth(), context.getCameraStats().getHighResPreviewSize().getHeight(),
                            context.getCameraStats().getOrientation(), ImageFormat.YUV_420_888,
                            context.getCameraHandler(), context.getCameraConfig().getCaptureDataType() == 0, context.getCameraConfig().getImageReaderOption(),
                            this.context.getCameraStats().getExposureDetector(), context.getCameraStats().isMirrored());
                    preview1080pReader.setFrameListener(frameListener);
                } else {
                    Logger2.i(logTag, "startPreview: singlePreview 720p");
                    previewReader = new CameraImageReader(context.getContext(),
                            context.getCameraStats().getPreviewSize().getWidth(), context.getCameraStats().getPreviewSize().getHeight(),
                            context.getCameraStats().getOrientation(), ImageFormat.YUV_420_888,
                            context.getCameraHandler(), context.getCameraConfig().getCaptureDataType() == 0, context.getCameraConfig().getImageReaderOption(),
                            this.context.getCameraStats().getExposureDetector(), context.getCameraStats().isMirrored());
                    previewReader.setFrameListener(frameListener);
                }

            } else {
                // Dual mode always builds the standard preview reader and adds the high-res reader
                // only when high-res preview is enabled and retrieveCameraParams found a size.
                previewReader = new CameraImageReader(context.getContext(),
                        context.getCameraStats().getPreviewSize().getWidth(), context.getCameraStats().getPreviewSize().getHeight(),
                        context.getCameraStats().getOrientation(), ImageFormat.YUV_420_888,
                        context.getCameraHandler(), context.getCameraConfig().getCaptureDataType() == 0, context.getCameraConfig().getImageReaderOption(),
                        this.context.getCameraStats().getExposureDetector(), context.getCameraStats().isMirrored());
                previewReader.setFrameListener(frameListener);

                if (context.getCameraStats().isHighResPreviewEnabled() && context.getCameraStats().getHighResPreviewSize() != null) {
                    preview1080pReader = new CameraImageReader(context.getContext(),
                            context.getCameraStats().getHighResPreviewSize().getWidth(), context.getCameraStats().getHighResPreviewSize().getHeight(),
                            context.getCameraStats().getOrientation(), ImageFormat.YUV_420_888,
                            context.getCameraHandler(), context.getCameraConfig().getCaptureDataType() == 0, context.getCameraConfig().getImageReaderOption(),
                            this.context.getCameraStats().getExposureDetector(), context.getCameraStats().isMirrored());
                    preview1080pReader.setFrameListener(frameListener);
                }
            }
        } catch (Exception e) {
            Logger2.e(logTag, "CameraImageReader error " + Log.getStackTraceString(e));
            return new Pair<>(false, 33);
        }

        // Surfaces must be refreshed after the readers are rebuilt, because the builder and the
        // session outputs read these fields.
        updatePreviewSurfaces();
        releasePictureReader();
        // The JPEG reader uses the picture size from retrieveCameraParams and passes true where
        // the preview readers pass captureDataType == 0.
        pictureReader = new CameraImageReader(context.getContext(),
                context.getCameraStats().getPictureSize().getWidth(), context.getCameraStats().getPictureSize().getHeight(),
                context.getCameraStats().getOrientation(), ImageFormat.JPEG,
                context.getCameraHandler(), true, context.getCameraConfig().getImageReaderOption(),
                this.context.getCameraStats().getExposureDetector(), context.getCameraStats().isMirrored());
        updatePictureSurface();
        // Any previous session is closed before the new builder and session are made, since only
        // one session per device can be active.
        closePreviewCaptureSession();

        try {
            captureRequestBuilder = createCaptureRequestBuilder();
            // A fresh capture helper per preview start; its capture callback goes with every later
            // repeating request.
            captureHelper = new Camera2TakePicHelper(this);

            List<Surface> outputSurfaces = new ArrayList<>();
            // Single-preview outputs are the JPEG surface, one YUV surface (standard first, else
            // high-res) and the display surface if any, collected in a growable list.
            if (context.getCameraStats().singlePreview) {
                Logger2.i(logTag, "startPreview: singlePreview add outputs");
                outputSurfaces.add(getPictureSurface());

                if (previewSurface != null) {
                    outputSurfaces.add(previewSurface);
                } else if (preview1080pSurface != null) {
                    outputSurfaces.add(preview1080pSurface);
                }

                if (context.getSurface() instanceof SurfaceHolder) {
                    outputSurfaces.add(((SurfaceHolder) context.getSurface()).getSurface());
                } else if (context.getSurface() instanceof SurfaceTexture) {
                    outputSurfaces.add(new Surface((SurfaceTexture) context.getSurface()));
                }

            } else if (context.getSurface() instanceof SurfaceHolder) {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, getPictureSurface(), ((SurfaceHolder) context.getSurface()).getSurface());
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, getPictureSurface(), ((SurfaceHolder) context.getSurface()).getSurface());
                }
            } else if (context.getSurface() instanceof SurfaceTexture) {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, getPictureSurface(), new Surface((SurfaceTexture) context.getSurface()));
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, getPictureSurface(), new Surface((SurfaceTexture) context.getSurface()));
                }
            } else {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, getPictureSurface());
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, getPictureSurface());
                }
            }
            // Session creation is asynchronous; onConfigured or onConfigureFailed of
            // sessionCallback runs on the camera handler.
            cameraDevice.createCaptureSession(outputSurfaces, sessionCallback, context.getCameraHandler().getOriginHandler());
        } catch (Exception e) {
            Logger2.e(logTag, "startPreview excep: " + e);
            return new Pair<>(false, 33);
        }
        Logger2.i(logTag, "startPreview finish");
        return new Pair<>(true, 0);
    }

    /**
     * Used in state 3: refreshes the fps calculator from the characteristics, writes preview
     * parameters into the builder and sends it; false when the send returned any non-zero code.
     */
    private boolean updateCameraPreview() throws Exception {
        Logger2.i(logTag, "updateCameraPreview");

        context.getFpsRangeCalculator().updateFromCharacteristics(cameraCharacteristics);
        setPreviewBuilderParams();

        final int ret = applyRepeatingRequest(getCaptureRequestBuilder(), getCaptureCallback(), context.getCameraHandler().getOriginHandler());
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * Used while preloading (state 1): writes the same parameters but sends nothing, so no frames
     * flow until startOpen's pre-open path sends the builder. It returns true unless a step
     * throws.
     */
    private boolean updateCameraPreviewNoOpen() throws Exception {
        Logger2.i(logTag, "updateCameraPreviewNoOpen");

        context.getFpsRangeCalculator().updateFromCharacteristics(cameraCharacteristics);
        setPreviewBuilderParams();

        return true;
    }

    /**
     * Applies HDR scene mode when configured, then fps, default 3A controls and the focus
     * rectangle, in that order. The fps step may itself send a request before the later controls
     * are written; updateCameraPreview sends again afterwards with everything applied.
     */
    private void setPreviewBuilderParams() {
        Logger2.i(logTag, "setPreviewBuilderParams");

        if (context.getCameraConfig() != null) {
            if (context.getCameraConfig().isHdrEnabled()) {
                Logger2.i(logTag, "open hdr");
                if (getCaptureRequestBuilder() != null) {
                    getCaptureRequestBuilder().set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
                }
            }
        }

        applyPreviewFps();
        applyDefaultControls();
        applyFocusRect();
    }

    /**
     * Chooses a fixed AE fps range for the builder or falls back to automatic fps, records the
     * choice in both stats objects, and returns the upper fps of the applied range, or 0 when none
     * was set. A value of 0 or less becomes 15 for the "live" business id and 30 otherwise.
     */
    private int updatePreviewFpsInternal(int fpsInt) {
        Logger2.i(logTag, "updatePreviewFpsInternalNew fps: " + fpsInt);

        if (captureRequestBuilder == null) {
            Logger2.i(logTag, "updatePreviewFpsInternalNew fail");
            return 0;
        }

        boolean isLive = SafeCollections.equals("live", context.getCameraStats().getBusinessId());

        boolean autoSelectFps = CameraDynamicConfigManager.getInstance().getFpsConfig().getEnabled();

        if (fpsInt <= 0) {
            fpsInt = isLive ? 15 : 30;
        }

        PreviewResolution fixFpsRange = null;
        // When the dynamic fps config is enabled no fixed range is looked up; otherwise live
        // streams take the closest range and other uses require a matching one.
        if (!autoSelectFps) {
            fixFpsRange = isLive ?
                    context.getFpsRangeCalculator().findClosestFpsRange(fpsInt) :
                    context.getFpsRangeCalculator().findMatchingFpsRange(fpsInt);
        }

        // No range means the device picks fps: stats record auto mode, fixed fps 0, and the
        // requested fps as the target.
        if (fixFpsRange == null) {
            context.getCameraStats().setAutoFps(true);
            context.getCameraStats().setFixedFps(0);
            context.getCameraStats().setTargetFps(fpsInt);
            context.getStats().setTargetFps(fpsInt);
            if (autoSelectFps) {
                Logger2.i(logTag, "fpsRange is auto select (in device white-list) ");
            } else {
                Logger2.i(logTag, "fpsRange is auto select (no match fpsRange found) ");
            }
            return 0;
        }

        context.getCameraStats().setAutoFps(false);
        context.getCameraStats().setFixedFps(fpsInt);
        context.getCameraStats().setTargetFps(fpsInt);
        context.getStats().setTargetFps(fpsInt);

        try {
            // The range's width and height carry the lower and upper fps times 1000; a range of
            // 15000 by 30000 becomes Range(15, 30) and the method returns 30.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(fixFpsRange.getWidth() / 1000, fixFpsRange.getHeight() / 1000));

            // The send result is not checked; the chosen fps is returned whether or not the
            // request reached the camera.
            applyRepeatingRequest(captureRequestBuilder, getCaptureCallback(), context.getCameraHandler().getOriginHandler());

            int previewFps = fixFpsRange.getHeight() / 1000;
            Logger2.i(logTag, "onPreviewFpsUpdated fix fps 3: [" + fixFpsRange.getWidth() / 1000 + ", " + fixFpsRange.getHeight() / 1000 + "]");
            return previewFps;
        } catch (Exception e) {
            Logger2.e(logTag, "updatePreviewFpsInternalNew Exception " + Log.getStackTraceString(e));
            return 0;
        }
    }

    /**
     * Picks the fps to request: the preview-fps override wins when positive, then the high-res
     * preview fps, then the configured preview fps. With config 30, override 0 and high-res 24 the
     * request is 24. The device maximum is also stored, divided by 1000, so 30000 becomes 30.
     */
    private void applyPreviewFps() {
        int newFps = 0;
        newFps = context.getCameraConfig().getPreviewFps();

        int extraPreviewFps = context.getCameraStats().getPreviewFpsOverride();
        int extraFrame1080Fps = context.getCameraStats().getHighResPreviewFps();
        int selectedFps = newFps;
        if (extraPreviewFps > 0) {
            selectedFps = extraPreviewFps;
        } else if (extraFrame1080Fps > 0) {
            selectedFps = extraFrame1080Fps;
        }

        context.getCameraStats().setDeviceFps(context.getFpsRangeCalculator().getMaxFps() / 1000);

        updatePreviewFpsInternal(selectedFps);
    }

    /**
     * Checks camera permission (101 when missing) and foreground state (6 when in background),
     * then asks CameraManager through the guard to open the id with deviceCallback on the camera
     * handler. Any throwable yields 1. (true, 0) only means the request was issued; the device
     * arrives in onOpened.
     */
    private Pair<Boolean, Integer> openCameraDevice(String safeCameraId) {
        Logger2.i(logTag, "openCameraDevice: use cameraId " + safeCameraId);
        try {
            if (!CommonShell.getInstance().checkPermissions(context.getContext(), android.Manifest.permission.CAMERA)) {
                Logger2.e(logTag, "openCameraDevice fail no permission");
                return new Pair<>(false, 101);
            }

            if (!AppStateHelper.isForeground()) {
                Logger2.e(logTag, "openCameraDevice fail in background");
                return new Pair<>(false, 6);
            }

            if (cameraManager != null) {
                SensitiveApiGuard.openCamera(cameraManager, safeCameraId, deviceCallback, context.getCameraHandler().getOriginHandler());
            }
        } catch (Throwable tr) {
            Logger2.e(logTag, "openCameraDevice", tr);
            return new Pair<>(false, 1);
        }
        return new Pair<>(true, 0);
    }

    /**
     * Fetches CameraManager from the system service on every call and stores it for later steps.
     * Returns (null, 41) without a manager, (null, 45) when a step throws, or CameraUtils' result,
     * whose second value is the lens facing on success and an error code on failure.
     */
    private Pair<String, Integer> chooseCamera(int cameraId) {
        try {
            cameraManager = (CameraManager) SensitiveApiGuard.getSystemService(context.getContext(), "camera");
            if (cameraManager == null) {
                Logger2.e(logTag, "chooseCamera fail cameraManager is null");
                return new Pair<>(null, 41);
            } else {
                Pair<String, Integer> chooseInfo = CameraUtils.chooseCameraId(cameraManager, cameraId);
                if (chooseInfo.first == null) {
                    Logger2.e(logTag, "chooseCamera fail camera id not found");
                    return chooseInfo;
                } else {
                    String camId = chooseInfo.first;
                    Logger2.i(logTag, "fixCameraId, idStr: %s, facing: %d", camId, chooseInfo.second);
                    // Back-facing lenses map to camera id 0 and every other facing to 1:
                    // LENS_FACING_BACK gives 0, LENS_FACING_FRONT gives 1.
                    context.setCameraId(chooseInfo.second.intValue() != CameraCharacteristics.LENS_FACING_BACK ? 1 : 0);
                }
                return chooseInfo;
            }
        } catch (Exception e) {
            Logger2.e(logTag, "chooseCamera:choose camera error " + Log.getStackTraceString(e));
            return new Pair<>(null, 45);
        }
    }

    /**
     * Reads characteristics for the chosen id and derives preview, high-res preview, picture and
     * maximum sizes into the camera stats; any exception makes it return false, which the open
     * paths report as error 5.
     */
    private boolean retrieveCameraParams(CameraManager manager, String idStr) {
        try {
            cameraCharacteristics = manager.getCameraCharacteristics(idStr);
            // The orientation is unboxed directly, so a device without the key throws here and the
            // whole method returns false.
            int nextCameraOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            context.getCameraStats().setSensorOrientation(nextCameraOrientation);
            StreamConfigurationMap streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // YUV output sizes serve as preview candidates and JPEG sizes as picture candidates;
            // they are stored in CameraUtils under record and crop names for camera 0 and video
            // and live names for camera 1, and only when both lists are non-empty.
            List<Size> recordSizes = Size.formatToGeneralSizeList(streamMap.getOutputSizes(ImageFormat.YUV_420_888));
            List<Size> cropSizes = Size.formatToGeneralSizeList(streamMap.getOutputSizes(ImageFormat.JPEG));

            if (recordSizes != null && !recordSizes.isEmpty() && cropSizes != null && !cropSizes.isEmpty()) {
                if (context.getCameraStats().getCameraId() == 0) {
                    CameraUtils.setRecordSizes(recordSizes);
                    CameraUtils.setCropSizes(cropSizes);
                } else if (context.getCameraStats().getCameraId() == 1) {
                    CameraUtils.setVideoSizes(recordSizes);
                    CameraUtils.setLiveSizes(cropSizes);
                }
            }

            // A custom preview size is used only when it appears exactly in the YUV list;
            // otherwise a size-change event is reported and the configured preview size is matched
            // as usual.
            if (context.getCameraStats().getCustomPreviewSize() != null) {
                Size externalSize = context.getCameraStats().getCustomPreviewSize();
                if (recordSizes.contains(externalSize)) {
                    context.getCameraStats().setPreviewSize(externalSize);
                } else {
                    CameraReporter.ChangeSizeInfo changeInfo = new CameraReporter.ChangeSizeInfo(externalSize.getWidth(), externalSize.getHeight(), 2, context.getCameraStats().getCameraId(), 0);
                    CameraReporter.reportChangeSizeEvent(changeInfo);

                    Size chosenSize = CameraUtils.chooseSizeAndReport(recordSizes, context.getCameraConfig().getPreviewSize(),
                            context.getCameraConfig().getPreviewSize(), context.getCameraConfig().getTag());
                    context.getCameraStats().setPreviewSize(chosenSize);
                }
            } else {
                Size chosenSize = CameraUtils.chooseSizeAndReport(recordSizes, context.getCameraConfig().getPreviewSize(), context.getCameraConfig().getPreviewSize(), context.getCameraConfig().getTag());
                context.getCameraStats().setPreviewSize(chosenSize);
            }

            if (recordSizes != null) {
                // Looks for a YUV size near 1080x1920; 0.5625 equals 1080/1920.
                Size requestCropSize = CameraUtils.findMatchingSize(0.05f, recordSizes, 0.5625f, new Size(1080, 1920), true);
                if (requestCropSize != null) {
                    // The match is kept only if its area is within 20 percent of 1080x1920:
                    // 1920x1088 gives about 1.007 and is kept, while 1280x720 gives about 0.44 and
                    // is dropped, leaving high-res preview without a size.
                    float scaleCrop = requestCropSize.getHeight() * 1.0f * requestCropSize.getWidth() / 1080f / 1920f;
                    if (scaleCrop >= 0.8f && scaleCrop <= 1.2f) {
                        context.getCameraStats().setHighResPreviewSize(requestCropSize);
                    }
                }
            }

            Size chooseCropSize = CameraUtils.chooseSizeAndReport(cropSizes, context.getCameraConfig().getPictureSize(), context.getCameraConfig().getPictureSize(), context.getCameraConfig().getTag());
            context.getCameraStats().setPictureSize(chooseCropSize);

            // The session always gets the shorter side first, so a 1280x720 preview is passed as
            // 720 by 1280.
            context.getSession().setPreviewSize(Math.min(context.getCameraStats().getPreviewSize().getWidth(), context.getCameraStats().getPreviewSize().getHeight()),
                    Math.max(context.getCameraStats().getPreviewSize().getWidth(), context.getCameraStats().getPreviewSize().getHeight()));

            if (callback != null) {
                callback.onPreviewSizeUpdated(context.getCameraStats().getPreviewSize().getWidth(), context.getCameraStats().getPreviewSize().getHeight(), context.getCameraStats().getOrientation());
            }

            // The first YUV size becomes the maximum size, so this relies on the list order
            // produced by Size.formatToGeneralSizeList.
            if (recordSizes != null && !recordSizes.isEmpty()) {
                context.getCameraStats().setMaxSize(recordSizes.get(0));
            }

            // The depth query has its own try so a failure there is logged without failing the
            // whole parameter read.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Boolean depthExclusive = cameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
                    if (depthExclusive != null) {
                        depthIsExclusive = depthExclusive;
                    } else {
                        depthIsExclusive = false;
                    }
                }
            } catch (Exception e) {
                Logger2.e(logTag, "retrieveCameraParams: ", e);
            }

            Logger2.i(logTag, "retrieveCameraParams: mCameraContext.getCameraStats().getPreviewSize()=" + context.getCameraStats().getPreviewSize() + " orientation =" + context.getCameraStats().getOrientation() + " maxSize =" + context.getCameraStats().getMaxSize());
            return true;
        } catch (Exception e) {
            Logger2.e(logTag, "retrieveCameraParams error: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Maps a rectangle in view coordinates to sensor active-array coordinates, using the view
     * size, preview size and orientation; the view size is truncated to whole pixels. Returns null
     * before characteristics are read, when the active array size is absent or when no preview
     * size is known.
     */
    private Rect getFocusArea(Rect rect, float newSetWidth, float newSetHeight) {
        Rect sensorSize = null;

        if (cameraCharacteristics != null) {
            sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }

        if (sensorSize == null) {
            Logger2.e(logTag, "getFocusArea fail sensorActiveArea null");
            return null;
        }

        Size previewSize = context.getCameraStats().getPreviewSize();
        if (previewSize == null) {
            Logger2.e(logTag, "getFocusArea fail previewSize null");
            return null;
        }

        return CoordinateMapper.mapRectWithRotation(rect, new Size((int) newSetWidth, (int) newSetHeight), previewSize, sensorSize, context.getCameraStats().getOrientation());
    }

    /**
     * Accessors used by collaborators such as the capture helper, which is built with this
     * instance and reads the builder, device, session and picture surface through them.
     */
    public CaptureRequest.Builder getCaptureRequestBuilder() {
        return captureRequestBuilder;
    }

    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    public Surface getPictureSurface() {
        return pictureSurface;
    }

    public CameraCaptureSession getCaptureSession() {
        return captureSession;
    }

    public PddHandler getPddHandler() {
        return context.getCameraHandler();
    }

    public CameraEventListener getEventListener() {
        return callback;
    }

    /**
     * Only affects the source tag onFrameCaptured writes on later frames.
     */
    public void setFrameFlag(boolean flag) {
        this.frameFlag = flag;
    }

    public CameraReporter getReporter() {
        return context.getReporter();
    }

    /**
     * Sets full auto control, continuous-video autofocus, unlocked auto exposure and auto white
     * balance in the builder; nothing is sent here, the caller sends afterwards.
     */
    private void applyDefaultControls() {
        if (captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Applies the stored focus rectangle, if any, as one metering region for both AF and AE. A
     * mapped area with a negative top or left is logged and skipped, leaving previous regions in
     * place; nothing is sent here.
     */
    private void applyFocusRect() {
        Rect focusRect = context.getCameraStats().getFocusRect();
        if (focusRect != null) {
            float viewHeight = context.getCameraStats().getViewHeight();
            Rect focusArea = getFocusArea(focusRect, context.getCameraStats().getViewWidth(), viewHeight);
            if (focusArea == null) {
                Logger2.i(logTag, "setFocusRectInternal area null");
                return;
            }
            if (focusArea.top >= 0 && focusArea.left >= 0) {
                Logger2.i(logTag, "setFocusRectInternal focusArea:" + focusArea);
                MeteringRectangle[] rectangles = {new MeteringRectangle(focusArea, meteringWeight)};
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);
            } else {
                Logger2.i(logTag, "setFocusRectInternal area invalid");
            }
        }
    }

    /**
     * Turns on fast noise reduction when the device lists it, reporting action event 6 with 0 or
     * 4, and resends the request in both cases. Because getNoiseReductionModes reports its own
     * event, each call also reports event 4.
     */
    private void applyNoiseReduction() {
        if (captureRequestBuilder != null) {
            if (CameraUtils.containsValue(getNoiseReductionModes(), CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
                captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                getReporter().reportActionResultEvent(6, 0);
            } else {
                getReporter().reportActionResultEvent(6, 4);
            }
            applyRepeatingRequest(getCaptureRequestBuilder(), getCaptureCallback(), context.getCameraHandler().getOriginHandler());
        }
    }

    /**
     * Same as applyNoiseReduction for fast edge mode, reporting action event 9, plus event 7 from
     * getEdgeModes.
     */
    private void applyEdgeMode() {
        if (captureRequestBuilder != null) {
            if (CameraUtils.containsValue(getEdgeModes(), CaptureRequest.EDGE_MODE_FAST)) {
                captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                getReporter().reportActionResultEvent(9, 0);
            } else {
                getReporter().reportActionResultEvent(9, 4);
            }
            applyRepeatingRequest(getCaptureRequestBuilder(), getCaptureCallback(), context.getCameraHandler().getOriginHandler());
        }
    }

    /**
     * Device callbacks keep the impl only weakly. When it has been collected, onOpened and
     * onClosed just return, while onDisconnected and onError close the camera they were given so
     * it is not left open.
     */
    private static class DeviceStateCallback extends CameraDevice.StateCallback {
        private String logTag = "";
        private WeakReference<Camera2Impl> owner = null;

        public DeviceStateCallback(Camera2Impl impl, String logTag) {
            this.logTag = logTag;
            this.owner = new WeakReference<>(impl);
            Logger2.i(this.logTag, "new CameraStateCallback");
        }

        /**
         * The watchdog is told about every opened device before any state check, even one closed
         * right after.
         */
        @Override
        public void onOpened(android.hardware.camera2.CameraDevice camera) {
            CameraWatchdog.getInstance().onCamera2Opened(camera);

            Camera2Impl impl = owner.get();
            if (impl == null) {
                return;
            }

            Logger2.i(logTag, "CameraDevice.StateCallback.onOpened camera:" + camera +
                    "  is current:" + (camera == impl.cameraDevice) + " stats:" + impl.context.getCameraStats().getDeviceState());

            // Only states 3 and 1 accept a newly opened device. In state 0 the device is kept when
            // XcameraManager reports a camera in use, otherwise both the impl's device and this
            // one are closed; a safety event records which case occurred. Any other state closes
            // just this device.
            if (impl.context.getCameraStats().getDeviceState() != 3 && impl.context.getCameraStats().getDeviceState() != 1) {
                Logger2.w(logTag, "CameraDevice.StateCallback.onOpened not in current status");

                if (impl.context.getCameraStats().getDeviceState() == 0) {
                    if (XcameraManager.getInstance().isCameraInUse()) {
                        Logger2.w(logTag, "not close camera in usage");
                        impl.getReporter().reportCameraSafety(true);
                    } else {
                        Logger2.w(logTag, "close camera without usage");
                        impl.closeCameraDevice();
                        camera.close();
                        impl.getReporter().reportCameraSafety(false);
                    }
                } else {
                    camera.close();
                }
                return;
            }

            // States 1 and 3 both reach here, so the state set below only rewrites 3 and leaves 1
            // unchanged.
            impl.cameraDevice = camera;
            if (impl.context.getCameraStats().getDeviceState() != 1) {
                impl.context.getCameraStats().setDeviceState(3);
            }
            // A failed preview start closes everything and reports: in state 3 the open listener
            // gets 6 in background or the preview error code, otherwise the preload listener gets
            // the code.
            Pair<Boolean, Integer> ret = impl.startCameraPreview();

            if (!NullUnboxGuard.unboxBoolean(ret.first)) {
                impl.closeCameraDevice();
                if (impl.context.getCameraStats().getDeviceState() == 3) {
                    if (impl.openListener != null) {
                        if (!AppStateHelper.isForeground()) {
                            impl.openListener.onCameraOpenError(6);
                        } else {
                            impl.openListener.onCameraOpenError(NullUnboxGuard.unboxInteger(ret.second));
                        }
                        impl.openListener = null;
                    }
                } else if (impl.preLoadListener != null) {
                    impl.preLoadListener.onIntChange(NullUnboxGuard.unboxInteger(ret.second));
                }
            }
        }

        /**
         * Only logs whether the closed device is the current one; no state changes here.
         */
        @Override
        public void onClosed(android.hardware.camera2.CameraDevice camera) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                return;
            }

            Logger2.i(logTag, "CameraDevice.StateCallback.onClosed camera:" + camera +
                    "  is current:" + (camera == impl.cameraDevice));
        }

        /**
         * A disconnect acts only for the current device, or any device while none is stored, and
         * is ignored when the base-class started flag is true. By state: 3 reports open error 9 (6
         * in background); 4 notifies the exposure detector and the callback; 1 reports 9 to the
         * preload listener; 2 notifies the callback. Each closes the impl's device first.
         */
        @Override
        public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                camera.close();
                return;
            }

            Logger2.w(logTag, "CameraDevice.StateCallback.onDisconnected " +
                    " camera:" + camera + "  is current:" + (camera == impl.cameraDevice) +
                    " stats:" + impl.context.getCameraStats().getDeviceState() + " unused :" + impl.started);

            if (impl.started) {
                Logger2.e(logTag, "camera impl unused, onDisconnected do nothing");
                return;
            }

            if (camera == impl.cameraDevice || impl.cameraDevice == null) {
                if (impl.context.getCameraStats().getDeviceState() == 3) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onDisconnected current OPENING");

                    impl.closeCameraDevice();

                    if (impl.openListener != null) {
                        if (!AppStateHelper.isForeground()) {
                            impl.openListener.onCameraOpenError(6);
                        } else {
                            impl.openListener.onCameraOpenError(9);
                        }
                        impl.openListener = null;
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 4) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onDisconnected current OPENED");

                    impl.context.getCameraStats().getExposureDetector().onCameraDisconnect();

                    impl.closeCameraDevice();

                    if (impl.callback != null) {
                        impl.callback.onCameraError(2, 9, 0, true, false, impl.instanceId);
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 1) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onDisconnected current PRELOADING");

                    impl.closeCameraDevice();

                    if (impl.preLoadListener != null) {
                        impl.preLoadListener.onIntChange(9);
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 2) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onDisconnected current PRELOADED");

                    impl.closeCameraDevice();

                    if (impl.callback != null) {
                        impl.callback.onCameraError(2, 9, 0, true, false, impl.instanceId);
                    }
                    return;
                }
            }
            // Reached for a device other than the current one or for a state none of the branches
            // handle; only the given device is closed.
            camera.close();
        }

        /**
         * Mirrors onDisconnected but carries the Camera2 error number: listeners receive error +
         * 50, so ERROR_CAMERA_DEVICE (4) arrives as 54, and the callback gets code 8 with the raw
         * error instead of 9.
         */
        @Override
        public void onError(CameraDevice camera, int error) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                camera.close();
                return;
            }

            Logger2.e(logTag, "CameraDevice.StateCallback.onError: error=" + error + " camera:" +
                    camera + "  is current:" + (camera == impl.cameraDevice) + " stats:" +
                    impl.context.getCameraStats().getDeviceState() + " unused:" + impl.started);

            if (impl.started) {
                Logger2.e(logTag, "camera impl unused, onError do nothing");
                return;
            }

            // A non-null stored device that differs from this one marks a stale device, which is
            // only closed below.
            if (camera == impl.cameraDevice || impl.cameraDevice == null) {
                if (impl.context.getCameraStats().getDeviceState() == 3) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onError current OPENING");

                    impl.closeCameraDevice();

                    if (impl.openListener != null) {
                        if (!AppStateHelper.isForeground()) {
                            impl.openListener.onCameraOpenError(6);
                        } else {
                            impl.openListener.onCameraOpenError(error + 50);
                        }
                        impl.openListener = null;
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 4) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onError current OPENED");

                    impl.context.getCameraStats().getExposureDetector().onCameraError();

                    impl.closeCameraDevice();

                    if (impl.callback != null) {
                        impl.callback.onCameraError(2, 8, error, true, true, impl.instanceId);
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 1) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onError current PRELOADING");

                    impl.closeCameraDevice();

                    if (impl.preLoadListener != null) {
                        impl.preLoadListener.onIntChange(error + 50);
                    }
                    return;
                } else if (impl.context.getCameraStats().getDeviceState() == 2) {
                    Logger2.w(logTag, "CameraDevice.StateCallback.onError current PRELOADED");

                    impl.closeCameraDevice();

                    if (impl.callback != null) {
                        impl.callback.onCameraError(2, 8, error, true, true, impl.instanceId);
                    }
                    return;
                }
            }
            camera.close();
        }
    }

    /**
     * Session callbacks keep the impl weakly, like DeviceStateCallback, and return early once it
     * has been collected.
     */
    private static class SessionStateCallback extends CameraCaptureSession.StateCallback {
        private String logTag = "";
        private WeakReference<Camera2Impl> owner = null;

        public SessionStateCallback(Camera2Impl impl, String logTag) {
            this.logTag = logTag;
            this.owner = new WeakReference<>(impl);
            Logger2.i(this.logTag, "new CameraSessionStateCallback");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                return;
            }

            Logger2.i(logTag, "CameraCaptureSession.StateCallback.onConfigured" + " stats:" + impl.context.getCameraStats().getDeviceState());

            if (impl.context.getCameraStats().getDeviceState() == 3 ||
                    impl.context.getCameraStats().getDeviceState() == 1) {
                handleConfigured(session);
            } else {
                Logger2.w(logTag, "CameraCaptureSession onConfigured fail current state:" + impl.context.getCameraStats().getDeviceState());
            }
        }

        /**
         * Stores the session, applies preview parameters by state, and reports the result.
         * Failures report 10 when the update returned false and 11 when it threw, replaced by 6
         * for an open from the background.
         */
        private void handleConfigured(CameraCaptureSession session) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                return;
            }

            // Must come before the update below, because applyRepeatingRequest returns 6 and sends
            // nothing while the session field is null.
            impl.captureSession = session;

            try {
                // In state 3 the request is sent and, if it went out, the state advances to 4; a
                // failed send closes the device and reports 10 to the open listener.
                if (impl.context.getCameraStats().getDeviceState() == 3) {
                    final boolean ret = impl.updateCameraPreview();
                    if (!ret) {
                        Logger2.e(logTag, "onConfiguredInner updateCameraPreview fail");
                        impl.closeCameraDevice();
                        if (impl.openListener != null) {
                            if (!AppStateHelper.isForeground()) {
                                impl.openListener.onCameraOpenError(6);
                            } else {
                                impl.openListener.onCameraOpenError(10);
                            }
                            impl.openListener = null;
                        }
                        return;
                    }
                    impl.context.getCameraStats().setDeviceState(4);
                } else {
                    // In any other accepted state, which is 1 here, parameters are only written; a
                    // false result closes the device and reports 10 to the preload listener.
                    final boolean ret = impl.updateCameraPreviewNoOpen();
                    if (!ret) {
                        Logger2.e(logTag, "onConfiguredInner updateCameraPreviewNoOpen fail");
                        impl.closeCameraDevice();
                        if (impl.preLoadListener != null) {
                            impl.preLoadListener.onIntChange(10);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                impl.closeCameraDevice();
                if (impl.context.getCameraStats().getDeviceState() == 3) {
                    Logger2.e(logTag, "onConfiguredInner updateCameraPreview excep: " + Log.getStackTraceString(e));
                    if (impl.openListener != null) {
                        if (!AppStateHelper.isForeground()) {
                            impl.openListener.onCameraOpenError(6);
                        } else {
                            impl.openListener.onCameraOpenError(11);
                        }
                        impl.openListener = null;
                    }
                } else if (impl.context.getCameraStats().getDeviceState() == 1) {
                    Logger2.e(logTag, "onConfiguredInner updateCameraPreviewNoOpen excep: " + Log.getStackTraceString(e));
                    if (impl.preLoadListener != null) {
                        impl.preLoadListener.onIntChange(11);
                    }
                }
                return;
            }

            // The state is read again here, after state 3 may already have advanced to 4:
            // openListener hears success only while the state still reads 3, and preLoadListener
            // receives 0 in state 1.
            if (impl.context.getCameraStats().getDeviceState() == 3) {
                if (impl.openListener != null) {
                    impl.openListener.onCameraOpened();
                    impl.openListener = null;
                }
            } else if (impl.context.getCameraStats().getDeviceState() == 1) {
                if (impl.preLoadListener != null) {
                    impl.preLoadListener.onIntChange(0);
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Camera2Impl impl = owner.get();
            if (impl == null) {
                return;
            }

            Logger2.e(logTag, "CameraCaptureSession.StateCallback.onConfigureFailed" + " stats:" + impl.context.getCameraStats().getDeviceState());

            // Only a failure of the stored session, or of any session while none is stored, closes
            // the whole device and reports 3 (or 6 in the background). Any other session is closed
            // alone and nothing is reported.
            if (session == impl.captureSession || impl.captureSession == null) {
                impl.closeCameraDevice();
            } else {
                session.close();
                return;
            }

            // In any state other than 3 the device is still closed above, but only a warning is
            // logged and preLoadListener is not notified.
            if (impl.context.getCameraStats().getDeviceState() == 3) {
                Logger2.e(logTag, "mCaptureSessionStateCallback: onConfigureFailed");
                if (impl.openListener != null) {
                    if (!AppStateHelper.isForeground()) {
                        impl.openListener.onCameraOpenError(6);
                    } else {
                        impl.openListener.onCameraOpenError(3);
                    }
                    impl.openListener = null;
                }
            } else {
                Logger2.w(logTag, "CameraCaptureSession onConfigureFailed current state:" + impl.context.getCameraStats().getDeviceState());
            }
        }
    }
}
