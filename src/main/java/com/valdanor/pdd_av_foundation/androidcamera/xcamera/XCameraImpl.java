/*
 * Maps the AbstractCamera API onto a set of operation handlers that share one
 * XCameraHolder.XCameraState. The constructor fills that state first (tag, event listener,
 * CameraState, a weak self reference, dynamic configs, CameraContext2, listener manager) and only
 * then builds the handlers from it. Public open, close, switch and stop calls dispatch a preview
 * state where needed and forward to a handler. Events from the camera come back through the
 * CameraEventListener from createCallbacks and are routed to the same handlers. A DeviceMonitor
 * callback closes the camera while the session is not idle, and light sensor ticks run between
 * open and close for listed business ids.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.CameraActivityChecker;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.BusinessIdChecker;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraContext2;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraEventListener;
import com.valdanor.pdd_av_foundation.lifecycle.DeviceMonitor;
import com.valdanor.pdd_av_foundation.lifecycle.DeviceMonitorListener;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.EglBase;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightSensorUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Camera implementation that delegates each camera operation to a dedicated handler.
 * This class extends AbstractCamera and provides a consistent interface for camera operations
 */
public class XCameraImpl extends AbstractCamera {
    /**
     * Built in the constructor as a lambda that calls checkDeviceMonitor, then handed to the
     * DeviceMonitor; it reads state only when the monitor invokes it.
     */
    private final DeviceMonitorListener deviceMonitorListener;

    /**
     * Holds the application context rather than the context passed in, and is what CameraContext2
     * receives.
     */
    private Context appContext;

    /**
     * Each handler field below is assigned once in the constructor from the same state object and
     * never reassigned in this class, so handlers see each other's changes to that state.
     */
    private CameraPreloadOperation preloadHandler;

    private CameraOpenOperation openHandler;

    private CameraCloseOperation closeHandler;

    private CameraSwitchHelper switchHandler;

    private CameraNoopOperation noopHandler;

    private CameraResetOperation resetHandler;

    private CameraDisposeOperation releaseHandler;

    public XCameraImpl(Context context, CameraConfig config, EglBase.Context sharedContext) {
        XCameraImpl that = this;
        this.deviceMonitorListener = () -> {
            return that.checkDeviceMonitor();
        };
        this.state = new XCameraHolder.XCameraState();
        // Handlers and the callback manager log with state.tag, so it is copied from the tag
        // inherited from AbstractCamera before any of them is created.
        this.state.tag = this.tag;
        this.state.eventListener = createCallbacks();
        this.state.cameraState = new CameraState(this.tag);
        // A weak reference, so the shared state does not by itself keep this camera reachable.
        this.state.cameraRef = new WeakReference<>(this);
        // The pad mode is decided once from the activity; clearing it afterwards means the config
        // no longer holds the activity when CameraContext2 receives it.
        if (config.getActivity() != null) {
            this.state.cameraState.isPadHorizontal = CameraActivityChecker.isSupportedActivity(config.getActivity());
            config.setActivity(null);
            Logger2.info(this.tag, "isPadPadHorizonModel: " + this.state.cameraState.isPadHorizontal);
        }
        Logger2.info(this.tag, "XCamera isPadPadHorizonModel:" + this.state.cameraState.isPadHorizontal);
        this.appContext = context.getApplicationContext();
        this.deviceMonitor = new DeviceMonitor(config.isAutoFocus(), this.tag, this.deviceMonitorListener);
        // The business id is checked before it becomes the monitor tag here and the session
        // business id a few steps later.
        BusinessIdChecker.verifyBusinessId(config.getTag());
        this.deviceMonitor.setTag(config.getTag());
        // innerConfig is read before CameraContext2 is built because it is passed in; later checks
        // treat it as possibly null.
        this.state.innerConfig = CameraDynamicConfigManager.getInstance().getCameraConfig();
        this.state.config = CameraDynamicConfigManager.getInstance().getFpsConfig();
        this.state.cameraContext = new CameraContext2(this.tag, this.appContext, sharedContext, this.deviceMonitor, config, this.state.innerConfig);
        // Built after state.cameraContext because it takes the camera context.
        this.state.cameraCallback = new CameraListenerManager(this.tag, this.state.cameraContext, this.state.cameraState);
        // Registers this camera with XcameraManager and keeps the returned id on the session.
        this.state.cameraContext.getSession().setXcameraId(XcameraManager.getInstance().addXCameraRef(this));
        this.state.cameraContext.getSession().setBusinessId(config.getTag());
        this.state.cameraContext.getSession().externalOption = config.isEnableBlur();
        // Handlers are created only after cameraContext and cameraCallback exist, since each takes
        // the completed state.
        this.preloadHandler = new CameraPreloadOperation(this.state);
        this.openHandler = new CameraOpenOperation(this.state);
        this.closeHandler = new CameraCloseOperation(this.state);
        this.switchHandler = new CameraSwitchHelper(this.state);
        this.noopHandler = new CameraNoopOperation(this.state);
        this.resetHandler = new CameraResetOperation(this.state);
        this.releaseHandler = new CameraDisposeOperation(this.state);
        // Short-circuit order means the pool is configured only for a business id in the config
        // list; that id was set on the session a few steps earlier, so this check must come after
        // it.
        if (isBytebufferPoolEnabled() && setupBytebufferPool()) {
            Logger2.info(this.tag, "enable bytebuffer pool");
            this.state.cameraContext.getSession().setUseByteBufferPool(true);
        }
        // Runs last, so a preload can use the handlers built above.
        preloadIfNeeded(config);
    }

    /**
     * Called by the device monitor.
     * Closes the camera if the session is not closed yet.
     *
     * @return always false
     */
    private boolean checkDeviceMonitor() {
        // Any non-idle session is closed; the output target is set to "monitor" before closeCamera
        // so the close is attributed to the device monitor.
        if (!this.state.cameraContext.getSession().isIdleState()) {
            Logger2.info(this.tag, "DeviceMonitorListener need CloseCamera");
            this.state.cameraContext.getSession().setOutputTarget("monitor");
            closeCamera();
        }
        // The result is false whether or not a close was started.
        return false;
    }

    private CameraEventListener createCallbacks() {
        // Each callback forwards to a handler or to the listener manager; no callback keeps state
        // of its own here.
        return new CameraEventListener() {
            @Override
            public void onOpenStart() {
                // The camera impl is initialized first, and then the session of this.flashConfig is
                // cleared.
                XCameraImpl.this.openHandler.initCameraImpl();
                XCameraImpl.this.releaseCameraResources();
            }

            @Override
            public void onCameraSwitched(int cameraId, String token) {
                XCameraImpl.this.switchHandler.onCameraSwitched(cameraId, token);
            }

            @Override
            public void onCameraSwitchError(int errorCode, String token) {
                XCameraImpl.this.switchHandler.onCameraSwitchError(errorCode, token);
            }

            @Override
            public void onClosing(String token) {
                XCameraImpl.this.closeHandler.onClosing(token);
            }

            @Override
            public void onOpening(String token) {
                XCameraImpl.this.openHandler.onOpening(token);
            }

            @Override
            public void onPreloadStart() {
                XCameraImpl.this.preloadHandler.onPreloadStart();
            }

            @Override
            public void onOpenWaitPreload(Object surface, String token) {
                XCameraImpl.this.openHandler.onOpenWaitPreload(surface, token);
            }

            @Override
            public void onProgress(int progress) {
                // Progress goes out as callback code 8 with the progress value.
                XCameraImpl.this.state.cameraCallback.dispatchCallback(8, true, progress, true);
            }

            @Override
            public void onFrameAvailable(PddFrame.FrameBuffer2 frame) {
                XCameraImpl.this.state.cameraCallback.onFrame(frame);
            }

            @Override
            public void onPreviewFpsUpdated(int fps) {
                XCameraImpl.this.state.cameraCallback.notifyPreviewFpsUpdated(fps);
            }

            @Override
            public void onPreloadFinish(int errorCode, String token) {
                XCameraImpl.this.preloadHandler.onPreloadFinish(errorCode, token);
            }

            @Override
            public void onStartClose() {
                XCameraImpl.this.closeHandler.onStartClose();
            }

            @Override
            public void onPreviewSizeUpdated(int previewWidth, int previewHeight, int previewFormat) {
                XCameraImpl.this.state.cameraCallback.notifyPreviewSizeUpdated(previewWidth, previewHeight, previewFormat);
            }

            @Override
            public void onCameraError(int error, int reportErrorCode, int reportErrorSubCode, boolean needCloseCamera, boolean needReOpenCamera, int hashCode) {
                XCameraImpl.this.openHandler.onCameraError(error, reportErrorCode, reportErrorSubCode, needCloseCamera, needReOpenCamera, hashCode);
            }

            @Override
            public void onCloseFinish(int error, int reportErrorCode, long begin, long opening, long open, String token) {
                XCameraImpl.this.closeHandler.onCloseFinish(error, reportErrorCode, begin, opening, open, token);
            }

            @Override
            public void onOpenFinish(int error, int reportErrorCode, int reportErrorSubCode, String token) {
                // Preview state 2 is dispatched with the error before the open handler processes
                // the result, so listeners see it first.
                XCameraImpl.this.state.cameraCallback.dispatchPreviewState(2, error);
                XCameraImpl.this.openHandler.onOpenFinish(error, reportErrorCode, reportErrorSubCode, token);
            }
        };
    }

    public void preloadIfNeeded(CameraConfig config) {
        // Preload runs only when sound is enabled and the session config "opt_preload" is 1; a
        // missing value defaults to 0, which skips preload.
        if (config.isEnableSound() && state.cameraContext.getSession().getConfigInt("opt_preload", 0) == 1) {
            Logger2.info(tag, "open camera preload");
            preloadHandler.preload();
        }
    }

    @Override
    public void openCamera(Object surface, CameraOpenListener cameraOpenListener) {
        // Preview state 5 is dispatched before the open request is handed to the open handler.
        this.state.cameraCallback.dispatchPreviewState(5, 0);
        this.openHandler.openCamera(surface, cameraOpenListener);
        // Checked after the open is queued; a listed business id also marks the light sensor
        // enabled on the session before ticking starts.
        if (enableLightSensorIfNeeded()) {
            LightSensorUtils.tickStart();
        }

    }

    @Override
    public void closeCamera() {
        Logger2.info(this.tag, "closeCamera: 1");
        // Set before preview state 6 is dispatched and before the close handler runs. The listener
        // overload below does not set that flag.
        this.state.cameraContext.getSession().externalFlag = true;
        this.state.cameraCallback.dispatchPreviewState(6, 0);
        // The close handler runs after preview state 6 is dispatched and the external flag is set.
        this.closeHandler.closeCamera();
        if (enableLightSensorIfNeeded()) {
            LightSensorUtils.tickStop();
        }
    }

    @Override
    public void closeCamera(CameraClosedListener cameraClosedListener) {
        this.state.cameraCallback.dispatchPreviewState(6, 0);
        // This overload hands the listener to the close handler's autoCloseCamera instead of
        // closeCamera.
        this.closeHandler.autoCloseCamera(cameraClosedListener);
        if (enableLightSensorIfNeeded()) {
            LightSensorUtils.tickStop();
        }
    }

    @Override
    public void switchCamera(Object surface, CameraSwitchListener cameraSwitchListener) {
        this.switchHandler.switchCamera(surface, cameraSwitchListener);
    }

    @Override
    public void stop() {
        // stop disposes through the release handler; it dispatches no preview state and does not
        // touch the light sensor.
        this.releaseHandler.dispose();
    }

    /**
     * Clears the session of the camera implementation, if any.
     */
    private void releaseCameraResources() {
        // The flashConfig field may be null, in which case nothing is cleared.
        if (this.flashConfig != null) {
            this.flashConfig.getConfig().resetAll();
        }
    }

    /**
     * Configures and enables the camera buffer pool if supported.
     * Reads the pool size from remote config; a negative size also enables dropping the oldest buffers.
     *
     * @return true if bytebuffer pool was successfully enabled, false otherwise
     */
    private boolean setupBytebufferPool() {
        int maxPoolSizeInt;
        // If cameraImpl is not a Camera1Impl, including when it is null, the camera2 key is read;
        // the camera1 default is "1" and the camera2 default is "0".
        if (this.state.cameraImpl instanceof Camera1Impl) {
            maxPoolSizeInt = SafeFormatUtils.safeParseInt(RemoteConfig.instance().getExpValue("camera_1_free_bytebuffer_pool_size_6530", "1"));
            Logger2.info(this.tag, "camera1 maxFreePool size: " + maxPoolSizeInt);
        } else {
            maxPoolSizeInt = SafeFormatUtils.safeParseInt(RemoteConfig.instance().getExpValue("camera_2_free_bytebuffer_pool_size_6530", "0"));
            Logger2.info(this.tag, "camera2 maxFreePool size: " + maxPoolSizeInt);
        }
        // A value of 0 leaves the pool off, so with the camera2 default nothing is enabled unless
        // remote config supplies a value.
        if (maxPoolSizeInt == 0) {
            return false;
        }
        // The sign picks the drop policy and the magnitude is the size: "-3" gives session size
        // -3, pool size 3 and drop-oldest true, while "2" gives size 2 with drop-oldest false.
        int poolSize = Math.abs(maxPoolSizeInt);
        this.state.cameraContext.getSession().setByteBufferPoolSize(maxPoolSizeInt);
        PddFrame.PddFrameManager.getInstance().setMaxPoolSize(poolSize);
        PddFrame.PddFrameManager.getInstance().setDropOldest(maxPoolSizeInt < 0);
        return true;
    }

    /**
     * Checks if bytebuffer pool should be enabled for this business ID.
     *
     * @return true if the current business ID is in the bytebuffer pool business list
     */
    private boolean isBytebufferPoolEnabled() {
        // With no innerConfig, or a null business id or list, the pool stays off.
        if (this.state.innerConfig != null) {
            String businessId = this.state.cameraContext.getSession().getBusinessId();
            List<String> businessIds = this.state.innerConfig.getBytebufferPoolBusinessList();
            if (businessId != null && businessIds != null && businessIds.contains(businessId)) {
                Logger2.info(this.tag, "enableBytebufferPoolBusiness true");
                return true;
            }
        }
        return false;
    }

    /**
     * Besides returning the result, this marks the light sensor as enabled on the session. It is
     * re-evaluated on each openCamera and on each closeCamera.
     */
    private boolean enableLightSensorIfNeeded() {
        // Same list test as the pool check, but on the light sensor business list; a null
        // innerConfig returns false and leaves the session flag untouched.
        if (this.state.innerConfig != null) {
            String businessId = this.state.cameraContext.getSession().getBusinessId();
            List<String> businessIds = this.state.innerConfig.getLightSensorBusinessList();
            if (businessId != null && businessIds != null && businessIds.contains(businessId)) {
                this.state.cameraContext.getSession().setLightSensorEnabled(true);
                return true;
            }
        }
        return false;
    }


    /**
     * Readiness here means only that the camera thread is alive, not that a camera is open.
     */
    public boolean isCameraReady() {
        return this.state.cameraContext.isCameraThreadAlive();
    }
}
