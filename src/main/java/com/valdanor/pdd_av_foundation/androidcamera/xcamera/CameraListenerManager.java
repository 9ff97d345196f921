/*
 * Holds the listeners that a camera client registers and routes camera events, per-frame data and
 * detection results to them. dispatchCallback reads each one-shot completion listener (open,
 * close-finish, switch, restart, preview size), clears it, and then runs it on the calling thread
 * or posts it to the main handler of cameraContext. onFrame handles each frame: it drops frames
 * that the stats reject, updates the session's timing and counters, and passes the frame to the
 * media frame listener under a fair lock. It then queues quality and dark-light analysis on the
 * detect thread, and those results come back to the main handler. reset nulls the completion,
 * frame, state and picture-detect listeners and clears the abnormal-picture latch.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.LightSensor;
import com.valdanor.pdd_av_foundation.androidcamera.flash.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraOpenListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraPreviewListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSettingsUpdatedListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraSwitchListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FocusStatusListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IntEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.IntValueListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewSizeListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.StartListener;
import com.valdanor.pdd_av_foundation.androidcamera.xcamera.base.CameraContext2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBuffer2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.PddFrameManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.BlackFrameDetector;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ImageQualityDetectManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class CameraListenerManager {
    private static final String TAG_PREFIX = "CameraListenerManager#";

    private String tag;
    private CameraContext2 cameraContext;
    private CameraState cameraState;
    private CameraOpenListener openListener;
    private CameraClosedListener closeFinishListener;
    private CameraClosedListener closeListener;
    private CameraSwitchListener switchListener;
    private PreviewSizeListener previewSizeListener;
    private StartListener restartListener;
    private FrameListener mediaFrameListener;
    private FocusStatusListener focusStatusListener;
    private CameraSettingsUpdatedListener settingsUpdatedListener;
    private CameraEventAdapter cameraStateListener;
    private CameraPreviewListener previewListener;
    private IntValueListener pictureDetectListener;
    private IntEventListener darkLightListener;
    /**
     * Read once when the object is built. When true, detectDarkLight analyzes every frame, even
     * outside record mode and capture business.
     */
    private boolean blackPicDetectEnabled = AbTestFlags.isAbTestEnabled("ab_detect_black_pic_6710");
    /**
     * A fair lock, so waiting threads get it in arrival order. It guards mediaFrameListener:
     * setMediaFrameListener waits while a frame is being delivered, so a listener is never swapped
     * in the middle of onFrame's call.
     */
    private ReentrantLock lock = new ReentrantLock(true);
    /**
     * A one-way latch for abnormal-picture detection. It is set once the session's detect result
     * is positive, and after that detectAbnormalPic stops queuing work until reset clears it.
     */
    private AtomicBoolean abnormalPicDetected = new AtomicBoolean(false);
    /**
     * One instance is shared by every dark-light task queued on the detect thread.
     */
    private BlackFrameDetector blackFrameDetector = new BlackFrameDetector();

    public CameraListenerManager(String tag, CameraContext2 cameraContext, CameraState cameraState) {
        this.tag = tag;
        this.cameraContext = cameraContext;
        this.cameraState = cameraState;
    }

    /**
     * May block until the frame that onFrame is currently delivering to the old listener has
     * returned.
     */
    public void setMediaFrameListener(FrameListener frameListener) {
        Logger2.info(tag, "setMediaFrameListener:" + frameListener);
        lock.lock();
        mediaFrameListener = frameListener;
        lock.unlock();
    }

    /**
     * Unlike the media frame listener, this is stored without the lock. dispatchCallback type 8
     * reads it on every focus event and never clears it.
     */
    public void setFocusStatusListener(FocusStatusListener focusStatusListener) {
        Logger2.info(tag, "setFocusStatusListener: " + (focusStatusListener != null));
        this.focusStatusListener = focusStatusListener;
    }

    /**
     * The type codes map to open (1), close-finish (2), close (3), switch (4), preview size (5),
     * restart (6), focus (8) and stop-preview (11). The one-shot listeners are copied to a local
     * and nulled before use, so each registration fires at most once even if the same type is
     * dispatched again. When postImmediately is false, the call is posted with a tag such as
     * "CameraListenerManager#onOpenFinish".
     */
    public void dispatchCallback(final int type, final boolean success, final int value, boolean postImmediately) {
        Runnable runnable = null;
        String callbackTag = TAG_PREFIX;
        switch (type) {
            case 1:
                final CameraOpenListener openListener = this.openListener;
                this.openListener = null;
                if (openListener != null) {
                    callbackTag += "onOpenFinish";
                    // value reaches the listener only on failure, as the error code.
                    runnable = () -> notifyOpenResult(success, openListener, value);
                }
                break;
            case 3:
                // Calls the listener directly on the caller's thread, so postImmediately has no
                // effect for this type.
                CameraClosedListener closedListener = closeListener;
                closeListener = null;
                if (closedListener != null) {
                    closedListener.onCameraClosed();
                }
                break;
            case 4:
                final CameraSwitchListener switchListener = this.switchListener;
                this.switchListener = null;
                if (switchListener != null) {
                    callbackTag += "onSwitchFinish";
                    runnable = () -> notifySwitchResult(success, switchListener, value);
                }
                break;
            case 6:
                final StartListener restartListener = this.restartListener;
                this.restartListener = null;
                if (restartListener != null) {
                    callbackTag += "onRestartFinish";
                    runnable = () -> notifyRestartResult(success, restartListener, value);
                }
                break;
            case 5:
                final PreviewSizeListener previewSizeListener = this.previewSizeListener;
                this.previewSizeListener = null;
                if (previewSizeListener != null) {
                    callbackTag += "onChangeSizeFinish";
                    runnable = () -> notifyPreviewSizeChanged(success, previewSizeListener, value);
                }
                break;
            case 2:
                final CameraClosedListener closeFinishListener = this.closeFinishListener;
                this.closeFinishListener = null;
                if (closeFinishListener != null) {
                    callbackTag += "onCloseFinish";
                    runnable = () -> notifyCloseFinish(closeFinishListener);
                }
                break;
            case 8:
                // Not cleared, and called inline, so every focus update reaches the same listener.
                FocusStatusListener focusStatusListener = this.focusStatusListener;
                if (focusStatusListener != null) {
                    focusStatusListener.onFocusStatus(value);
                }
                break;
            case 11:
                // This listener is kept after use, so each stop-preview dispatch notifies it
                // again; control then reaches the default branch, which only breaks.
                final CameraPreviewListener previewListener = this.previewListener;
                if (previewListener != null) {
                    callbackTag += "onStopPreview";
                    runnable = () -> notifyStopPreview(previewListener);
                }
            default:
                break;
        }
        // runnable stays null when the listener was absent, or when the case (3 or 8) already
        // called its listener inline.
        if (runnable != null) {
            if (postImmediately) {
                runnable.run();
            } else {
                cameraContext.getMainHandler().post(callbackTag, runnable);
            }
        }
    }

    private void notifyOpenResult(boolean success, CameraOpenListener openListener, int errCode) {
        if (success) {
            Logger2.info(tag, "mExternOpenListener.onCameraOpened()");
            openListener.onCameraOpened();
        } else {
            Logger2.info(tag, "mExternOpenListener.onCameraOpenError()");
            openListener.onCameraOpenError(errCode);
        }
    }

    private void notifyCloseFinish(CameraClosedListener listener) {
        Logger2.info(tag, "mExternCloseListener.onCameraClosed()");
        listener.onCameraClosed();
    }

    private void notifySwitchResult(boolean success, CameraSwitchListener switchListener, int value) {
        if (success) {
            Logger2.info(tag, "mExternSwitchListener.onCameraSwitched()");
            switchListener.onCameraSwitched(value);
        } else {
            Logger2.info(tag, "mExternSwitchListener.onCameraSwitchError()");
            switchListener.onCameraSwitchError(value);
        }
    }

    /**
     * Both branches pass value to onPreviewSizeChange; success only changes the log line.
     */
    private void notifyPreviewSizeChanged(boolean success, PreviewSizeListener sizeListener, int value) {
        if (success) {
            Logger2.info(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChanged()");
            sizeListener.onPreviewSizeChange(value);
        } else {
            Logger2.info(tag, "mExternalChangePreviewSizeListener.onPreviewSizeChangeError()");
            sizeListener.onPreviewSizeChange(value);
        }
    }

    /**
     * On success onStart gets no value, and on failure value goes to onStartValue.
     */
    private void notifyRestartResult(boolean success, StartListener restartListener, int value) {
        if (success) {
            Logger2.info(tag, "mExternalRestartListener.onCameraRestarted()");
            restartListener.onStart();
        } else {
            Logger2.info(tag, "mExternalRestartListener.onCameraRestartError()");
            restartListener.onStartValue(value);
        }
    }

    private static void notifyStopPreview(CameraPreviewListener previewListener) {
        previewListener.onStopPreview();
    }

    /**
     * The cast assumes every frame is a ByteBufferFrame. The timestamp is scaled down by 1,000,000
     * before use.
     */
    public void onFrame(final FrameBuffer2 frame) {
        AutoFpsStats stats = cameraContext.getStats();
        ByteBufferFrame bufferFrame = (ByteBufferFrame) frame;
        // Frames rejected by the stats are handed back to the frame pool.
        if (stats.recordFrame(bufferFrame.getTimestamp() / 1000000L)) {
            // Returning here also skips session updates, listener delivery and detection, so a
            // recycled buffer is never handed on.
            PddFrameManager.getInstance().recycle(bufferFrame.getByteBuffer());
            return;
        }
        // Attached before delivery so the frame listener and detectors see the lux value.
        if (cameraContext.getSession().isLightSensorEnabled()) {
            bufferFrame.setLightValue(LightSensor.getLatestLux());
        }
        long timestamp = (bufferFrame.getTimestamp() / 1000000L);
        // The sample is the gap since the previous frame, for example 2,000,066 − 2,000,033 = 33.
        // The session's last time is then moved forward so that the next frame measures from this
        // one.
        cameraContext.getSession().getDetector0().addSample((int) (timestamp - cameraContext.getSession().getLastFrameTime()));
        cameraContext.getSession().setLastFrameTime(timestamp);
        cameraContext.getSession().incrementFrameCount();
        // Tags the frame with the session's camera id so later consumers can tell which camera
        // produced it.
        bufferFrame.putExtra("camera_id", cameraContext.getSession().getCameraId());
        // The unlocked check skips locking when no listener is set. The value is read again under
        // the lock because setMediaFrameListener may have nulled it in between.
        if (mediaFrameListener != null) {
            lock.lock();
            try {
                FrameListener listener = mediaFrameListener;
                if (listener != null) {
                    listener.onFrame(frame);
                }
            } finally {
                lock.unlock();
            }
        }
        // Both detectors run after delivery and only queue tasks, so the listener is not delayed
        // by analysis.
        detectAbnormalPic(frame);
        detectDarkLight(frame);
        cameraContext.getSession().setFrameReported(true);
    }

    /**
     * The state codes are 4 preview started, 5 surface created, 2 fps updated (with currentValue),
     * 6 surface destroyed and 8 rotation updated. Other codes, or a null adapter, are ignored, and
     * calls run on the caller's thread.
     */
    public void dispatchPreviewState(int state, int currentValue) {
        CameraEventAdapter cameraEventAdapter = this.cameraStateListener;
        if (cameraEventAdapter != null) {
            switch (state) {
                case 4:
                    cameraEventAdapter.onPreviewStarted();
                    return;
                case 5:
                    cameraEventAdapter.onSurfaceCreated();
                    return;
                case 2:
                    cameraEventAdapter.onPreviewFpsUpdated(currentValue);
                    return;
                case 6:
                    cameraEventAdapter.onSurfaceDestroyed();
                    return;
                case 8:
                    cameraEventAdapter.onDeviceRotationUpdated();
                    return;
            }
        }
    }

    public void notifyPreviewFpsUpdated(int fps) {
        CameraSettingsUpdatedListener listener = this.settingsUpdatedListener;
        if (listener != null) {
            Logger2.info(tag, "onPreviewFpsUpdated: " + fps);
            listener.onPreviewFpsUpdated(fps);
        }
    }

    /**
     * Logs even when no listener is set, unlike the fps update above.
     */
    public void notifyPreviewSizeUpdated(int width, int height, int rotation) {
        Logger2.info(tag, "onPreviewSizeUpdated width:%d height:%d orientation:%d", width, height, rotation);
        CameraSettingsUpdatedListener updatedListener = this.settingsUpdatedListener;
        if (updatedListener != null) {
            updatedListener.onPreviewSizeUpdated(width, height, rotation);
        }
    }

    /**
     * Queues work only while a listener is set, the latch is unset and the camera is ready.
     * Several tasks can be in flight before the latch trips, since each frame checks the latch
     * before any earlier task has finished.
     */
    private void detectAbnormalPic(FrameBuffer2 frame) {
        if (pictureDetectListener != null && !abnormalPicDetected.get() && cameraContext.isCameraReady()) {
            cameraContext.runOnDetectThread(new Runnable() {
                @Override
                public void run() {
                    ByteBufferFrame byteBufferFrame = (ByteBufferFrame) frame;
                    int[] ratio = new int[]{0};
                    // ratio is a one-element out-parameter that the detector fills. The safe hash
                    // of cameraContext is passed with the frame to detectQuality.
                    int result = ImageQualityDetectManager.getInstance().detectQuality(byteBufferFrame, ratio, SafeCollections.safeHashCode(cameraContext));
                    // Only results 3, 4 and 5 are recorded with their ratio; other results are
                    // just logged.
                    if (result == 5 || result == 4 || result == 3) {
                        cameraContext.getSession().recordFrameQuality(result, SafeCollections.safeGet(ratio, 0));
                    }
                    Logger2.info(tag, "doPicQualityDetect result" + result);
                    // The decision uses the session's combined detect result, not this frame's
                    // result directly.
                    int state = cameraContext.getSession().getDetectResult();
                    // Any positive state trips the latch, but only states 5 and 4 reach the
                    // listener.
                    if (state > 0) {
                        abnormalPicDetected.set(true);
                    }
                    // Captured on the detect thread, so the posted call still has a listener even
                    // if reset nulls the field before the main handler runs it.
                    IntValueListener listener = pictureDetectListener;
                    if (listener != null && (state == 5 || state == 4)) {
                        cameraContext.getMainHandler().post(TAG_PREFIX + "onDetectAbnormalPic", () -> {
                            notifyAbnormalPic(state, listener);
                        });
                    }
                }

                private void notifyAbnormalPic(int state, IntValueListener listener) {
                    Logger2.info(tag, "pictureDetectListener.onDetectAbnormal:" + state);
                    listener.onValue(state);
                }
            });
        }
    }

    private void detectDarkLight(FrameBuffer2 frame) {
        // safeEquals compares the session's camera mode with "record".
        boolean isRecord = SafeCollections.safeEquals("record", (Object) cameraContext.getSession().getCameraMode());
        boolean isStreaming = cameraContext.getSession().isCaptureBusiness();
        // Analysis runs when the AB flag is on, or in record mode, or in capture business; the
        // last two are combined into one flag for the detector.
        if (blackPicDetectEnabled || isRecord || isStreaming) {
            cameraContext.runOnDetectThread(new Runnable() {
                @Override
                public void run() {
                    // The out-array is laid out as: [0] black-frame code (0 means none), [1] a
                    // value reported with it, [2] the light sample (-1 means none produced), [3] a
                    // value recorded with the sample.
                    int[] result = new int[]{0, 0, -1, 0};
                    blackFrameDetector.analyze((ByteBufferFrame) frame, blackPicDetectEnabled, isRecord || isStreaming, result);
                    if (result[0] != 0) {
                        // A nonzero code is reported, and only code 2 maps to true.
                        cameraContext.getSession().reportBlackFrame(result[0] == 2, result[1]);
                    }
                    if (result[2] != -1) {
                        cameraContext.getSession().recordPicSample(result[2], result[3]);
                        // The session classifies the light sample; only statuses 1 and 2 notify
                        // the listener, on the main handler.
                        int lightStatus = cameraContext.getSession().classifyLightEnv(result[2]);
                        if (lightStatus == 1 || lightStatus == 2) {
                            // Read once into a local so the posted lambda keeps this listener even
                            // if the field changes later.
                            IntEventListener listener = darkLightListener;
                            if (listener != null) {
                                cameraContext.getMainHandler().post(TAG_PREFIX + "onDetectDarkLightEnv", () -> notifyDarkLight(listener, lightStatus));
                            }
                        }
                    }
                }

                private void notifyDarkLight(IntEventListener listener, int light) {
                    listener.onIntEvent(light);
                }
            });
        }
    }

    /**
     * Runs without the lock, so a frame already inside onFrame can still finish delivery to the
     * old listener. darkLightListener is left as it is.
     */
    public void reset() {
        openListener = null;
        closeFinishListener = null;
        closeListener = null;
        switchListener = null;
        previewSizeListener = null;
        restartListener = null;
        mediaFrameListener = null;
        focusStatusListener = null;
        settingsUpdatedListener = null;
        cameraStateListener = null;
        previewListener = null;
        pictureDetectListener = null;
        // Re-arms abnormal-picture detection for the next session.
        abnormalPicDetected.set(false);
    }
}
