/*
 * Runs camera open, close, switch, preload, flash and zoom for one device, and reports outcomes to
 * a CameraEventListener. The public entry points post work to the camera thread owned by a
 * CameraContext2. The private on-thread methods then read the session's integer camera state and
 * either report that state as it is or call the subclass hooks startOpen, closeCameraDevice and
 * preloadWithListener. Flash and zoom posts carry message what 100, and close and switch remove
 * pending what-100 messages before they touch the device. State 4 counts as opened, and the
 * session, surface and config are shared through the context.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import android.Manifest;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.LightSensor;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IntCallback;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.appstate.AppStateMonitor;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.concurrent.CountDownLatch;

public abstract class BaseCameraImpl {

    /**
     * Tag for most log lines here; a few open and preload log lines use the literal
     * "BaseCameraImpl" whatever this holds.
     */
    protected String logTag = "BaseCameraImpl";
    /**
     * Stored from the constructor, but the open and preload paths take the facing from
     * context.getCameraConfig() instead of this field.
     */
    protected String cameraId = "";
    protected int instanceId; // 记录 BaseCameraImpl instance id
    protected CameraEventListener callback;
    protected boolean started;
    protected CameraContext2 context;
    /**
     * Read once from an AB flag at construction; when true, doOpenCamera sets state 3 before
     * closing unused cameras, otherwise it leaves the state as is.
     */
    private boolean stateB4CloseUnusedCamera;

    public BaseCameraImpl(String cameraId, CameraContext2 context, CameraEventListener callback) {
        // Defaults to false, so without the experiment the else branch of doOpenCamera is used.
        this.stateB4CloseUnusedCamera = AbTestManager.getBoolean("set_camera_state_b4_close_unused_camera_743", false);
        this.context = context;
        this.callback = callback;
        this.instanceId = SafeCollections.hashCode(this);
        this.cameraId = cameraId;
    }

    /**
     * Starts the light sensor on the caller's thread when a light boost is pending, then posts the
     * real work; returns false only when runOnCameraThread refuses the post, so true means queued,
     * not opened, and the result arrives later through the callback.
     */
    public boolean openCamera(final Object surface, final String tag, final AbstractCamera cameraWrapper) {
        Logger2.info(logTag, "openCamera");
        if (context.getSession().isPendingLightBoost()) {
            LightSensor.start(context.getContext());
        }
        return context.runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                doOpenCamera(tag, surface, cameraWrapper);
            }
        });
    }

    /**
     * Runs on the camera thread and picks a path from the session state: 4 reports success, 3
     * reports onOpening, 1 waits for the preload, and any other state goes on to compute skipLoad,
     * close unused cameras, report onOpenStart, check the foreground, store the surface and call
     * openCameraInternal.
     */
    private void doOpenCamera(String tag, Object surface, AbstractCamera cameraWrapper) {
        if (callback == null) {
            Logger2.error(logTag, "openCamera fail callback is null");
            return;
        }

        Logger2.info(logTag, "openCamera: runOnCameraThread state = %d", context.getSession().getCameraState());
        // True only when the state is 2 and no surface was given; for example, state 2 with a null
        // surface gives true, which is passed to startOpen as its skipLoad argument.
        final boolean skipLoad;
        // State 4 is what isCameraOpened() treats as open. A repeat open in state 4 is reported as
        // success (onOpenFinish 0,0,0); in state 3 it only gets onOpening. Neither reopens the
        // device.
        if (context.getSession().getCameraState() == 4 ||
                context.getSession().getCameraState() == 3) {
            Logger2.info(logTag, "openCamera success camera has opened or opening: " + context.getSession().getCameraState());
            if (context.getSession().getCameraState() == 4) {
                if (callback != null) {
                    callback.onOpenFinish(0, 0, 0, tag);
                    return;
                }
            }
            if (context.getSession().getCameraState() == 3) {
                if (callback != null) {
                    callback.onOpening(tag);
                }
            }
            return;
        }

        // State 1 is handed to onOpenWaitPreload with the surface and no device open, and skipLoad is
        // never computed.
        if (context.getSession().getCameraState() == 1) {
            Logger2.info("BaseCameraImpl", "openCamera current preloading");
            callback.onOpenWaitPreload(surface, tag);
            return;
        }
        Logger2.info("BaseCameraImpl", "openCamera, setCameraStateB4CloseUnusedCamera: %b", stateB4CloseUnusedCamera);
        // skipLoad must be computed before setCameraState(3); done afterwards, the state-2 test
        // could never hold in this branch.
        if (stateB4CloseUnusedCamera) {
            skipLoad = context.getSession().getCameraState() == 2
                    && surface == null;
            context.getSession().setCameraState(3);
            // opt_safe_open defaults to 1; the count returned by closeUnusedCamera becomes the
            // session's pending count, which onOpenSuccess or onOpenFailed in CameraContext2 later
            // takes for the "openStop" report.
            if (context.getSession().getConfigInt("opt_safe_open", 1) == 1) {
                int openCount = XcameraManager.getInstance().closeUnusedCamera(cameraWrapper);
                context.getSession().setPendingCount(openCount);
            }
        } else {
            // Same close of unused cameras, but this branch never sets state 3 and reads the state
            // for skipLoad only after the close.
            if (context.getSession().getConfigInt("opt_safe_open", 1) == 1) {
                int openCount = XcameraManager.getInstance().closeUnusedCamera(cameraWrapper);
                context.getSession().setPendingCount(openCount);
            }
            skipLoad = context.getSession().getCameraState() == 2
                    && surface == null;
        }
        // onOpenStart fires before the foreground check. A background rejection therefore still
        // produces an onOpenStart, followed by onOpenFinish(6, 1, 6).
        if (callback != null) {
            Logger2.info(logTag, "openCamera start skipLoad:" + skipLoad);
            callback.onOpenStart();
        }
        // 应用处于后台时放弃本次打开
        if (!AppStateMonitor.isForeground()) {
            Logger2.error(logTag, "openCamera fail in background");
            if (callback != null) {
                callback.onOpenFinish(6, 1, 6, tag);
            }
            return;
        }
        // The surface is stored only after the foreground check passes, so a background rejection
        // leaves the context's surface unchanged.
        context.setSurface(surface);
        openCameraInternal(tag, skipLoad);
    }

    /**
     * Opens with the facing from the camera config. Success reports onOpenFinish(0, 0, 0), and an
     * error reports onOpenFinish(code, 2, code). The second argument is 2 for a startOpen error,
     * against 1 for the background rejection in doOpenCamera.
     */
    protected void openCameraInternal(String tag, boolean skipLoad) {
        Logger2.info(logTag, "openCameraInternal skipLoad:" + skipLoad);
        startOpen(context.getCameraConfig().getCameraId(), skipLoad, new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                Logger2.info(logTag, "onCameraOpened");
                if (callback != null) {
                    callback.onOpenFinish(0, 0, 0, tag);
                }
            }

            @Override
            public void onCameraOpenError(int errorCode) {
                Logger2.error(logTag, "onCameraOpenError " + errorCode);
                // The surface texture is released on every open error, even when callback is null.
                context.getCameraThread().releaseSurfaceTexture();
                if (callback != null) {
                    // An error that arrives while the app is in the background is reported as 6,
                    // the same code the background rejection uses; for example, a code 3 error in
                    // the background becomes onOpenFinish(6, 2, 6).
                    if (!AppStateMonitor.isForeground()) {
                        errorCode = 6;
                    }
                    callback.onOpenFinish(errorCode, 2, errorCode, tag);
                }
            }
        });
    }

    /**
     * Runs the close on the calling thread rather than posting it. It stops the light sensor and
     * returns false when the camera thread is not alive. It also drops pending what-100 flash and
     * zoom posts so they cannot run after the close. With a null latch and beginTime taken just
     * before the call, stage 1 measures only the gap between two clock reads.
     */
    public boolean closeCamera(final String tag) {
        if (context.getSession().isPendingLightBoost()) {
            LightSensor.stop();
        }

        if (!context.isCameraThreadAlive()) {
            Logger2.info(logTag, "closeCamera fail thread not alive");
            return false;
        }
        Logger2.info(logTag, "closeCamera start on current thread");
        PddHandler cameraThreadHandler = context.getCameraHandler();
        if (cameraThreadHandler != null) {
            cameraThreadHandler.removeMessages(100);
        }
        return closeCameraInternal(null, tag, SystemClock.elapsedRealtime());
    }

    /**
     * Counts the latch down on every return path, so a waiter is released even when callback is
     * null or the camera is already closed. Stage times are stage 1 = begin - beginTime, stage 2 =
     * texture release, stage 3 = closeCameraDevice; for example, beginTime 1000, begin 1002,
     * texture released at 1010 and device closed at 1050 give onCloseFinish(0, 0, 2, 8, 40, tag).
     */
    private boolean closeCameraInternal(final CountDownLatch latch, final String tag, final long beginTime) {
        final long begin = SystemClock.elapsedRealtime();
        if (callback == null) {
            Logger2.error(logTag, "closeCamera  callback is null");
            if (latch != null) {
                latch.countDown();
            }
            return false;
        }
        context.getCameraHandler().removeMessages(100);
        Logger2.info(logTag, "closeCamera start on camera thread, state: %d", context.getSession().getCameraState());

        // States 0 and 5 skip the device close. State 0 reports stage 1 with -1 for stages 2 and
        // 3; state 5 only calls onClosing.
        if (context.getSession().getCameraState() == 0 ||
                context.getSession().getCameraState() == 5) {
            Logger2.info(logTag, "closeCamera success camera has closed or closing" + context.getSession().getCameraState());
            if (context.getSession().getCameraState() == 0) {
                if (callback != null) {
                    callback.onCloseFinish(0, 0, begin - beginTime, -1, -1, tag);
                }
            } else if (context.getSession().getCameraState() == 5) {
                if (callback != null) {
                    callback.onClosing(tag);
                }
            }
            if (latch != null) {
                latch.countDown();
            }
            return true;
        }
        // The order is onStartClose, then texture release, then the device close; the latch is
        // counted down before the logging and onCloseFinish, so a waiter resumes as soon as the
        // device is closed.
        if (callback != null) {
            callback.onStartClose();
        }
        context.getCameraThread().releaseSurfaceTexture();
        final long releasedTexture = SystemClock.elapsedRealtime();
        closeCameraDevice();
        final long closedDevice = SystemClock.elapsedRealtime();
        if (latch != null) {
            latch.countDown();
        }
        Logger2.info(logTag, "closeCamera cost stage1:" + (begin - beginTime) + " stage2:" + (releasedTexture - begin) +
                " stage3:" + (closedDevice - releasedTexture));
        Logger2.info(logTag, "closeCamera end on camera thread");
        if (callback != null) {
            callback.onCloseFinish(0, 0, begin - beginTime, releasedTexture - begin, closedDevice - releasedTexture, tag);
        }
        return true;
    }

    /**
     * Closes without any state check and without onCloseFinish; instead it calls
     * context.onCloseSuccess(0, 0, 0, null) directly, which resets the session and stats, and it
     * runs on whatever thread calls it.
     */
    public void closeCameraWhenError() {
        Logger2.info(logTag, "closeCameraWhenError begin");
        if (callback != null) {
            callback.onStartClose();
        }
        context.getCameraThread().releaseSurfaceTexture();
        closeCameraDevice();
        context.onCloseSuccess(0, 0, 0, null);
        Logger2.info(logTag, "closeCameraWhenError end");
    }

    /**
     * Callers pass a camera facing id from the config or the session as cameraRate; the listener's
     * two methods drive either the open callbacks or the switch callbacks, depending on the
     * caller.
     */
    public abstract void startOpen(int cameraRate, boolean skipLoad, CameraOpenListener listener);

    /**
     * Called synchronously by closeCameraInternal, closeCameraWhenError and switchCameraInternal,
     * with no device check before the call.
     */
    public abstract void closeCameraDevice();

    /**
     * The int code given to the IntCallback is forwarded as the preload result.
     */
    public abstract void preloadWithListener(int cameraRate, String tag, IntCallback callback);

    /**
     * Returns false only when the post to the camera thread is refused; the switch outcome comes
     * through onCameraSwitched or onCameraSwitchError.
     */
    public boolean switchCamera(final Object surface, final String tag) {
        Logger2.info(logTag, "switchCamera");
        return context.runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                switchCameraOnThread(surface, tag);
            }
        });
    }

    /**
     * A switch runs only in state 4. Any other state reports onCameraSwitchError(1) without touching the
     * device.
     */
    private void switchCameraOnThread(Object surface, final String tag) {
        if (callback == null) {
            Logger2.error(logTag, "switchCamera  callback is null");
            return;
        }
        if (context.getSession().getCameraState() == 4) {
            switchCameraInternal(surface, tag);
        } else {
            Logger2.error(logTag, "switchCamera fail invalid status currentState: " + context.getSession().getCameraState());
            if (callback != null) {
                callback.onCameraSwitchError(1, tag);
            }
        }
    }

    /**
     * Reached only through setFlashModeOnThread, after the state-4 check.
     */
    protected abstract void setFlashModeValue(int flashMode);

    private void setFlashModeOnThread(int flashMode) {
        if (!isCameraOpened()) {
            Logger2.error(logTag, "setFlashMode fail camera not opened");
            return;
        }
        setFlashModeValue(flashMode);
    }

    /**
     * The post carries what 100, so a close or switch that runs before this task executes removes
     * it and the flash change is lost.
     */
    public void setFlashMode(final int flashMode) {
        if (!context.isCameraThreadAlive()) {
            Logger2.warn(logTag, "setFlashMode fail thread not alive");
            return;
        }
        Logger2.info(logTag, "setFlashMode：" + flashMode);
        ThreadUtils2.postWithWhat(context.getCameraHandler(), new Runnable() {
            @Override
            public void run() {
                setFlashModeOnThread(flashMode);
            }
        }, 100);
    }

    private void setZoomOnThread(float zoom) {
        Logger2.info(logTag, "setZoom ratio: " + zoom);
        setZoomRatio(zoom);

    }

    protected abstract void setZoomRatio(float zoom);

    /**
     * Posted with the same what 100 as flash and dropped the same way by close or switch; unlike
     * flash, zoom has no opened-state check.
     */
    public void setZoom(final float zoom) {
        if (!context.isCameraThreadAlive()) {
            Logger2.warn(logTag, "setZoom fail thread not alive");
            return;
        }
        ThreadUtils2.postWithWhat(context.getCameraHandler(), new Runnable() {
            @Override
            public void run() {
                setZoomOnThread(zoom);
            }
        }, 100);
    }

    /**
     * Marks the output target "switch", closes the device and reports onCloseFinish with -1 stage
     * times and a null tag, then stores the surface and flips the facing. It reopens with skipLoad
     * false. An open failure is reported as switch error 2, while a rejection because of the state
     * uses 1.
     */
    private void switchCameraInternal(Object surface, final String tag) {
        Logger2.info(logTag, "switchCameraInternal begin");
        context.getCameraHandler().removeMessages(100);
        context.getSession().setOutputTarget("switch");
        if (callback != null) {
            Logger2.info(logTag, "switchCameraInternal closeCamera start");
            callback.onStartClose();
        }
        closeCameraDevice();
        if (callback != null) {
            Logger2.info(logTag, "switchCameraInternal closeCamera end");
            callback.onCloseFinish(0, 0, -1, -1, -1, null);
        }
        if (callback != null) {
            Logger2.info(logTag, "switchCameraInternal openCamera start");
            callback.onOpenStart();
        }
        context.setSurface(surface);
        context.setCameraId(getSwitchCameraId());
        this.startOpen(context.getSession().getCameraId(), false, new CameraOpenListener() {
            @Override
            public void onCameraOpened() {
                Logger2.info(logTag, "switchCameraInternal openCamera success");
                if (callback != null) {
                    callback.onCameraSwitched(context.getSession().getCameraId(), tag);
                }
            }

            @Override
            public void onCameraOpenError(int errorCode) {
                Logger2.info(logTag, "switchCameraInternal openCamera error:" + errorCode);
                if (callback != null) {
                    callback.onCameraSwitchError(2, tag);
                }
            }
        });
    }

    public boolean isCameraOpened() {
        return context.getSession().getCameraState() == 4;
    }

    /**
     * Disposes the camera thread and the reporter, using disposeSafely on API 18 and above. It
     * then records the dispose result with XcameraManager: true only when the session is idle,
     * otherwise false together with a "finalDispose" failure event that carries the current state.
     */
    public void dispose() {
        Logger2.info(logTag, "dispose");
        context.getCameraThread().dispose();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            context.getReporter().disposeSafely();
        } else {
            context.getReporter().dispose();
        }

        if (!context.getSession().isIdleState()) {
            CameraReporter.reportOperationFailEvent(context.getSession().getBusinessId(), "finalDispose",
                    context.getSession().getCameraState());
            XcameraManager.getInstance().setDisposeResult(context.getSession().getXcameraId(), false);
        } else {
            XcameraManager.getInstance().setDisposeResult(context.getSession().getXcameraId(), true);
        }
    }

    /**
     * Flips between the two standard facings: back (0) gives front (1) and front gives back; any
     * other stored id gives -1.
     */
    protected int getSwitchCameraId() {
        int switchCameraId = -1;
        if (context.getSession().getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            switchCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (context.getSession().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            switchCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        Logger2.info(logTag, "getSwitchCameraId:" + switchCameraId);
        return switchCameraId;
    }

    /**
     * Reads the facing from the session, which setCameraId updates after a switch.
     */
    public boolean isFrontCamera() {
        return context.getSession().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void markStarted() {
        this.started = true;
    }

    /**
     * Returns false only when the post is refused; the result arrives through onPreloadStart and
     * onPreloadFinish.
     */
    public boolean preLoadCamera(final String tag, AbstractCamera cameraWrapper) {
        Logger2.info(logTag, "preLoadCamera");
        return context.runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                preLoadCameraInternal(tag, cameraWrapper);
            }
        });
    }

    /**
     * Without the camera permission or a callback, it calls context.disposeCamera(tag, false, 0,
     * true) so the queued operation for this tag is removed instead of left pending. Otherwise it
     * checks the state, closes unused cameras and starts the preload with the config's facing.
     */
    private void preLoadCameraInternal(final String tag, AbstractCamera cameraWrapper) {
        if (!CommonShell.getInstance().checkPermissions(context.getContext(), Manifest.permission.CAMERA)) {
            Logger2.error(logTag, "preLoadCamera fail no permission");
            context.disposeCamera(tag, false, 0, true);
            return;
        }

        if (callback == null) {
            context.disposeCamera(tag, false, 0, true);
            Logger2.error(logTag, "preLoadCamera fail callback is null");
            return;
        }
        // States 1 through 4 return without a new preload. Only state 2 reports onPreloadFinish(0).
        if (context.getSession().getCameraState() == 4 ||
                context.getSession().getCameraState() == 3 ||
                context.getSession().getCameraState() == 2 ||
                context.getSession().getCameraState() == 1) {
            Logger2.info(logTag, "preLoadCamera success camera has opened or opening: " + context.getSession().getCameraState());
            if (context.getSession().getCameraState() == 2) {
                if (callback != null) {
                    callback.onPreloadFinish(0, tag);
                }
            }
            return;
        }
        // Unlike doOpenCamera, there is no AB flag here and the state is not set before the unused
        // cameras are closed.
        if (context.getSession().getConfigInt("opt_safe_open", 1) == 1) {
            int openCount = XcameraManager.getInstance().closeUnusedCamera(cameraWrapper);
            context.getSession().setPendingCount(openCount);
        }
        if (callback != null) {
            Logger2.info(logTag, "preLoadCamera start");
            callback.onPreloadStart();
        }

        // The preload result code is forwarded unchanged to onPreloadFinish with the same tag.
        preloadWithListener(context.getCameraConfig().getCameraId(), tag, new IntCallback() {
            @Override
            public void onIntChange(int code) {
                if (callback != null) {
                    callback.onPreloadFinish(code, tag);
                }
            }
        });
    }

}
