/*
 * Holds the shared state for one camera: the configs, a dedicated camera thread and its handler,
 * the CameraStateTracker session, fps stats, the reporter and an AtomicOperationTool operation
 * queue. The onStart, onOpen, onClose and onPreload hooks move the session through its states and
 * send "openStart", "openStop", "closeStart" and "closeStop" node events and preload events
 * through the reporter. BaseCameraImpl posts its work through runOnCameraThread and reads and
 * writes the session through getSession. addOperation and disposeCamera feed the operation queue;
 * session.inClosing is set when a closing operation is queued and cleared when a close succeeds or
 * fails.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.FpsRangeCalculator;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.flash.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.flash.CameraStateTracker;
import com.valdanor.pdd_av_foundation.androidcamera.texture.SurfaceTextureHelper;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.XcameraManager;
import com.valdanor.pdd_av_foundation.lifecycle.DeviceMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.EglBase;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CameraContext2 {

    private String logTag = "CameraContext";

    /**
     * Set through setSurface by the open and switch paths; may be null, for example when opening
     * after a surface-less preload.
     */
    private Object surface;
    private CameraConfig cameraConfig;
    private CameraInnerConfig innerConfig;
    private int screenWidth;
    private int screenHeight;
    private Context context;
    /**
     * Stays null when cameraThread.getHandler() throws in the constructor; runOnCameraThread
     * checks for that before posting.
     */
    private PddHandler cameraHandler;
    /**
     * The thread every runOnCameraThread task and what-100 post runs on; isCameraThreadAlive and
     * runOnCameraThread both require it to be valid.
     */
    private SurfaceTextureHelper cameraThread;

    private CameraReporter reporter;
    private CameraStateTracker session;
    private AutoFpsStats stats;

    private FpsRangeCalculator fpsRangeCalculator;

    /**
     * Built at field initialization, before the constructor body runs, so it already exists when
     * operationQueue is created.
     */
    private PddHandler mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
    /**
     * Created lazily inside runOnDetectThread while holding the lock on this, so concurrent
     * callers share one executor.
     */
    private SmartExecutor executor;
    private DeviceMonitor deviceMonitor;
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Condition lockCondition = lock.newCondition();

    private AtomicOperationTool operationQueue;
    /**
     * AB flag; when true, "openStop" events are skipped while session.inClosing is set.
     */
    private boolean noOpenCbIfClose;

    /**
     * Creates the session before the reporter and the operation queue because both take it. The
     * log tag gets the caller's prefix, so tag "Live" gives "Live#CameraContext". If getHandler
     * throws, the operation queue receives a null camera handler.
     */
    public CameraContext2(String tag, Context context, EglBase.Context sharedContext, DeviceMonitor deviceMonitor,
                          CameraConfig cameraConfig, CameraInnerConfig cameraInnerConfig) {
        logTag = tag + "#" + logTag;
        noOpenCbIfClose = AbTestManager.getBoolean("no_open_cb_if_close_744", false);
        fpsRangeCalculator = new FpsRangeCalculator();
        Logger2.info("CameraContext", "new CameraContext");
        this.context = context;
        cameraThread = SurfaceTextureHelper.create("CameraContextThread", sharedContext);
        try {
            this.cameraHandler = cameraThread.getHandler();
        } catch (Exception ex) {
            Logger2.logException(logTag, ex);
        }
        this.deviceMonitor = deviceMonitor;
        this.cameraConfig = cameraConfig;
        this.innerConfig = cameraInnerConfig;
        this.screenWidth = CameraUtils.getDisplayWidth(context);
        this.screenHeight = CameraUtils.getDisplayHeight(context);
        this.session = new CameraStateTracker(cameraInnerConfig);
        this.session.setPreviewSize(this.cameraConfig.getPreviewSize());
        this.session.setCameraDataType(this.cameraConfig.getCaptureDataType());
        // Flash mode 0 is treated as flash off; any other mode is passed on with the flag set to
        // true.
        this.session.setFlashState(this.cameraConfig.getFlashMode() != 0, this.cameraConfig.getFlashMode());
        this.stats = new AutoFpsStats();
        this.reporter = new CameraReporter(this.session, this.stats);
        this.operationQueue = new AtomicOperationTool(mainHandler, cameraHandler, session);
    }

    public CameraStateTracker getSession() {
        return session;
    }

    /**
     * Returns the same object as getSession.
     */
    public CameraStateTracker getCameraStats() {
        return session;
    }

    public AutoFpsStats getStats() {
        return stats;
    }

    public CameraReporter getReporter() {
        return reporter;
    }

    public boolean isCameraReady() {
        return this.session.shouldCaptureQuality();
    }

    // 开始打开相机
    public void onStartOpen(boolean isOpenStart) {
        Logger2.info(logTag, "onStartOpen");
        if (isOpenStart) {
            reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStart",
                    session.getOutputTarget()));
        }
        session.startSession();
    }

    // 打开相机成功
    public void onOpenSuccess(int fpsRange, String callTag) {
        // Timing metrics are computed only when the session is not paused. call4start is -1 when
        // the tag has no call timestamp; for example, a timestamp of 5000 and a current time of
        // 5300 give 300. takePendingCount consumes the count stored by closeUnusedCamera, and
        // beginPreview runs in every case.
        Logger2.info(logTag, "onOpenSuccess noOpenCbIfClose: %b, inClosing: %b", noOpenCbIfClose, session.inClosing);
        if (!session.isPausedState()) {
            session.getExposureDetector().reset();
            session.getExposureDetector().start();
            XcameraManager.getInstance().restartCheckIfNeed();
            long startTime = session.getCallTimestamp(callTag);
            int callIndex = session.getCallIndex(callTag);
            int call4start = (int) (startTime > 0 ? SystemClock.elapsedRealtime() - startTime : -1);
            int elapseTime = (int) (SystemClock.elapsedRealtime() - session.getStartTime());
            int pendingCount = session.takePendingCount();
            session.setPendingTimestamp(startTime);
            if (!noOpenCbIfClose || !session.inClosing) {
                reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStop",
                        session.getOutputTarget(), elapseTime, call4start, fpsRange, pendingCount, (float) callIndex));
            }
        }
        session.beginPreview();
    }

    // 打开相机失败
    public void onOpenFailed(int fpsRange, int errorCode, int errorSubCode, int openPhase, boolean isOpenStop) {
        Logger2.info(logTag, "onOpenFailed errorCode:%d errorSubCode:%d, noOpenCbIfClose: %b, inClosing: %b",
                errorCode, errorSubCode, noOpenCbIfClose, session.inClosing);
        // Taken on every failure, whether or not an event is reported below.
        int pendingCount = session.takePendingCount();
        if (isOpenStop && (!noOpenCbIfClose || !session.inClosing)) {
            reporter.reportNodeEvent(new CameraReporter.NodeEvent("openStop",
                    session.getOutputTarget(), errorCode, errorSubCode, -1, openPhase, pendingCount));
        }
        session.startCapture(fpsRange);
    }

    // 开始关闭相机
    public void onStartClose() {
        Logger2.info(logTag, "onStartClose");
        // Milliseconds since the preview time when the session is paused, otherwise -1.
        int pause = session.isPausedState() ? (int) (SystemClock.elapsedRealtime() - session.getPreviewTime()) : -1;
        reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStart",
                session.getOutputTarget(), pause));
        session.closeSession();
    }

    // 关闭相机成功
    public void onCloseSuccess(int stage1, int stage2, int stage3, String callTag) {
        Logger2.info(logTag, "onCloseSuccess");
        // 相机真正 close 完成了
        session.inClosing = false;
        if (session.isStoppedState()) {
            long startTime = -1;
            int callIndex = -1;
            // For any other output target, startTime and callIndex stay -1, so the event carries
            // -1 for both the call delay and the call index.
            if (session.getOutputTarget() == "outter") {
                startTime = session.getCallTimestamp(callTag);
                callIndex = session.getCallIndex(callTag);
            }
            int call4start = (int) (startTime > 0 ? SystemClock.elapsedRealtime() - startTime : -1);
            int elapseTime = (int) (SystemClock.elapsedRealtime() - session.getOpenTime());
            reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStop",
                    session.getOutputTarget(), elapseTime, call4start, 0, 0, (float) callIndex));
        }
        // The session and stats are reset after every successful close, whether or not an event
        // was reported.
        session.reset();
        stats.reset();
    }

    // 关闭相机失败
    public void onCloseFailed(int errorCode, int errorSubCode) {
        session.inClosing = false;
        Logger2.info(logTag, "onCloseFailed errorCode:%d errorSubCode:%d", errorCode, errorSubCode);
        // Always reports, with the error codes in the elapsed and call-delay slots and -1 for fps,
        // then resets the session and stats just as a success does.
        reporter.reportNodeEvent(new CameraReporter.NodeEvent("closeStop",
                session.getOutputTarget(), errorCode, errorSubCode, -1, 0, 0));
        session.reset();
        stats.reset();
    }

    // 相机预载
    public void onStartPreload() {
        Logger2.info(logTag, "onStartPreload");
        session.markReady();
    }

    // 预载成功
    public void onPreloadSuccess() {
        Logger2.info(logTag, "onPreloadSuccess");
        // Success marks the session with markClosing and a preload result of 1; failure below uses
        // markReleased and 0.
        session.markClosing();
        session.setPreloadResult(1);
        CameraReporter.reportPreloadEvent(true, session.getBusinessId());
    }

    // 预载失败
    public void onPreloadFailed() {
        Logger2.info(logTag, "onPreloadFailed");
        session.markReleased();
        session.setPreloadResult(0);
        CameraReporter.reportPreloadEvent(false, session.getBusinessId());
    }

    public PddHandler getCameraHandler() {
        return cameraHandler;
    }

    public boolean runOnCameraThread(Runnable task) {
        // Returns false without posting when there is no handler or the thread is no longer valid;
        // true means only that the task was queued.
        if (cameraHandler == null || !cameraThread.isValid()) {
            Logger2.error(logTag, "runOnCameraThreadHandler fail");
            return false;
        }
        cameraHandler.post("CameraContext#runOnCameraThread", task);
        return true;
    }

    public boolean isCameraThreadAlive() {
        return cameraThread != null && cameraThread.isValid();
    }

    public PddHandler getMainHandler() {
        return mainHandler;
    }

    public boolean runOnDetectThread(Runnable task) {

        // Always returns true; the executor is fetched once and reused.
        synchronized (this) {
            if (executor == null) {
                executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.ImageQualityDetector);
            }
            executor.execute("CameraContext#runOnDetectThread", task);
        }
        return true;
    }

    public SurfaceTextureHelper getCameraThread() {
        return cameraThread;
    }

    public FpsRangeCalculator getFpsRangeCalculator() {
        return fpsRangeCalculator;
    }


    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public Object getSurface() {
        return surface;
    }

    public void setSurface(Object surface) {
        this.surface = surface;
        // Frame callbacks are turned off only for SurfaceHolder or SurfaceTexture surfaces; a null
        // or other surface leaves the flag as it was and never turns it back on.
        if (this.surface != null && (surface instanceof SurfaceHolder || surface instanceof SurfaceTexture)) {
            session.setFrameCallbackEnabled(false);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setCameraId(int facing) {
        Logger2.info(logTag, "setCameraId: " + facing);
        this.session.setCameraId(facing);
        // Any facing is stored in the session. The config's facing, which the next open uses, is
        // updated only for front or back, so -1 from getSwitchCameraId leaves it unchanged.
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT || facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            this.cameraConfig.setCameraId(facing);
        }
    }


    public void addOperation(AtomicOperationTool.Operation operation) {
        // 标记后续相机要正式 close
        if (operationQueue.isClosingOperation(operation.type)) {
            Logger2.info(logTag, "addAnOperation: %s, wait to close", operation.type);
            // inClosing is set before the operation is queued, so open hooks that run in the
            // meantime already see the pending close and, with noOpenCbIfClose, skip their
            // "openStop" event.
            session.inClosing = true;
        }
        CountDownLatch latch = operationQueue.addOperation(operation);
        if (latch != null) {
            awaitLatch(latch);
        }
    }

    public void disposeCamera(String tag, boolean waitNext, int openCount, boolean blocked) {
        // Only tags starting with "finalDispose" are reported. The event carries the milliseconds
        // since the tag's call timestamp; for example, a timestamp of 2000 and a current time of
        // 2450 give 450. No event is sent when the tag has no timestamp.
        if (!TextUtils.isEmpty(tag) && tag.startsWith("finalDispose")) {
            long startTime = session.getCallTimestamp(tag);
            int callIndex = session.getCallIndex(tag);
            if (startTime > 0) {
                int call4Close = (int) (SystemClock.elapsedRealtime() - startTime);
                reporter.reportNodeEvent(new CameraReporter.NodeEvent("disposeStop",
                        "outter", -1, call4Close, -1, -1, callIndex));
            }
        }
        // The tag's call record is released before its queued operation is removed, using the
        // given waitNext, openCount and blocked values.
        session.releaseCall(tag);
        operationQueue.removeOperation(tag, waitNext, openCount, blocked);
    }

    public void awaitLatch(CountDownLatch latch) {
    }

}
