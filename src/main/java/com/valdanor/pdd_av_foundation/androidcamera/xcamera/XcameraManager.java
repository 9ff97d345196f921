/*
 * Tracks cameras registered through addXCameraRef by weak reference and keeps a lifecycle record
 * for each one, keyed by the identity hash of its weak reference. It also runs a periodic check on
 * the AVSDK thread pool that reports abnormal camera states. The check is scheduled when a camera
 * is added or the app returns to the foreground, then reruns every 3000 ms with managerLock held.
 * It stops once no cameras remain or after twelve passes in the background. Each pass reports
 * paused cameras that are not delivering frames, cameras dropped without a clean close and
 * dispose, and, in the background, cameras still left open. closeUnusedCamera lets a caller
 * synchronously close every other non-idle camera before using its own.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.error.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraClosedListener;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.lifecycle.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class XcameraManager {
    private static final String TAG = "XcameraManager";
    /**
     * Guards cameraList, registerMap and the scheduling and background counters. Because it is
     * reentrant, closeAllCamera can lock it again while the periodic check on the same thread
     * already holds it.
     */
    private ReentrantLock managerLock = new ReentrantLock(false);
    /**
     * Holds weak references, so tracking a camera does not keep it alive. Cleared references are
     * pruned during checks and in closeUnusedCamera and closeAllCamera.
     */
    private List<WeakReference<AbstractCamera>> cameraList = new ArrayList();
    /**
     * Keys are the identity hash of the weak reference created in addXCameraRef, not of the camera
     * itself. checkAndReportAfterDispose deletes an entry once it has been reported.
     */
    private Map<Integer, CameraRecord> registerMap = new HashMap();
    /**
     * True while a delayed check is pending or running. It prevents addXCameraRef and
     * restartCheckIfNeed from starting a second chain of runnables.
     */
    private boolean isRunningTask = false;
    private int intervalThresh = 200;
    private int openedDurThresh = 2000;
    private int closeTimeOut = 3000;
    /**
     * Used only for the first delay after scheduling; later passes use a fixed 3000 ms. The
     * constructor replaces these defaults with dynamic config values.
     */
    private int checkInterval = 3000;
    /**
     * Counts consecutive abnormal multi-camera reports. It is reset on a normal pass and whenever
     * a new check chain starts.
     */
    private int abnormalStreamIndex = 0;
    /**
     * Set once closeUnusedCamera is called with a non-null camera and never cleared here. It is
     * sent as use_safe_open with every abnormal capture report.
     */
    private boolean useSafeOpen = false;
    private boolean isBackground;
    /**
     * Counts check passes since the app went to the background. Reaching 12 stops the periodic
     * runnable.
     */
    private int checkIndexInBg = 0;
    /**
     * Records whether the previous background pass found cameras needing a report. A background
     * report needs two abnormal passes in a row.
     */
    private boolean lastCheckAbnormalInBg;
    private boolean closeCamerasInback = AbTestManager.getBoolean("close_cameras_in_back_754", false);
    private boolean closeCameraIfInvisible = AbTestManager.getBoolean("close_camera_if_invisible_755", false);
    /**
     * Falls back to 3 when the AB value cannot be parsed. A camera is reported after this many
     * consecutive passes with its preview invisible.
     */
    private int previewInvisibleThresh = NumberParser.parseInt(AbTestManager.getValue("preview_invisible_thresh_755", "3"), 3);


    /**
     * Returns false unconditionally, so camera reuse is always disabled.
     */
    public static boolean getEnableReuseCamera() {
        return false;
    }

    /**
     * Private because instances come only from getInstance. The app-state callback below is
     * therefore registered once per process.
     */
    private XcameraManager() {
        CameraInnerConfig config = CameraDynamicConfigManager.getInstance().getCameraConfig();
        checkInterval = config.getMultiCameraCheckInterval();
        intervalThresh = config.getNoCaptureIntervalThresh();
        openedDurThresh = config.getNoCaptureOpenedDurThresh();
        closeTimeOut = config.getWaitCloseCameraTimeout();
        Logger2.info(TAG,"newLifecycleCallback AppStatusManager.addCallback");
        AppStatusManager.addCallback(new AppStateListener() {
            @Override
            public void onAppFront() {
                Logger2.info(TAG, "onAppFront");
                // Clearing the background counters means each background period starts counting
                // from zero. restartCheckIfNeed revives a check chain that stopped after twelve
                // background passes.
                checkIndexInBg = 0;
                isBackground = false;
                lastCheckAbnormalInBg = false;
                restartCheckIfNeed();
            }

            @Override
            public void onAppBackground() {
                Logger2.info(TAG, "onAppBackground");
                // Taking the lock keeps the three background fields from changing in the middle of
                // a check pass.
                managerLock.lock();
                checkIndexInBg = 0;
                isBackground = true;
                lastCheckAbnormalInBg = false;
                managerLock.unlock();
            }
        });

        // The watchdog is touched only on API 21 and above, matching the guard in setBusinessId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraWatchdog.getInstance().noop();
        }
    }

    public void restartCheckIfNeed() {

        managerLock.lock();
        // Starts a chain only if none is pending and at least one camera is tracked; otherwise the
        // call is a no-op.
        if (!this.isRunningTask && !this.cameraList.isEmpty()) {
            Logger2.info(TAG, "restartCheckIfNeed postDelayed");
            this.isRunningTask = true;
            this.abnormalStreamIndex = 0;
            ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", runnable, checkInterval);
        }

        managerLock.unlock();
    }

    /**
     * Double-checked locking. sInstance is volatile, so a thread that sees it non-null also sees a
     * fully constructed manager.
     */
    public static XcameraManager getInstance() {
        if (sInstance == null) {
            synchronized (XcameraManager.class) {
                if (sInstance == null) {
                    sInstance = new XcameraManager();
                }
            }
        }
        return sInstance;
    }

    private static volatile XcameraManager sInstance;

    /**
     * Runs one check pass with the lock held for the whole pass, including any reporting and close
     * requests it triggers.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            managerLock.lock();
            checkMutilCamera();

            // && binds tighter than ||, so the chain stops when the list is empty, or when the app
            // is in the background and more than eleven background passes have run. At 3000 ms per
            // pass, that is about 36 seconds in the background.
            if (cameraList.isEmpty() || isBackground && checkIndexInBg > 11) {
                Logger2.info(TAG, "run: camera count: %d, in back: %b, index: %d", SafeCollections.size(cameraList), isBackground, checkIndexInBg);
                isRunningTask = false;
                abnormalStreamIndex = 0;
            } else {
                ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", runnable, 3000L);
            }
            managerLock.unlock();
        }
    };

    /**
     * A null businessId returns early without locking. Otherwise the id is written to the record
     * if the hash is still registered, and forwarded to the watchdog even when it is not.
     */
    public void setBusinessId(int cameraHash, String businessId) {
        if (businessId == null) {
            return;
        }
        Logger2.info(TAG, "setBusinessId:" + cameraHash + "|" + businessId);
        managerLock.lock();
        // Each setter silently ignores hashes that are no longer registered, for example after
        // checkAndReportAfterDispose has removed the record.
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.businessId = businessId;
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraWatchdog.getInstance().setBusinessId(businessId);
        }
        managerLock.unlock();
    }

    public void setCameraState(int cameraHash, int cameraState) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.cameraState = cameraState;
            }
        }
        managerLock.unlock();
    }

    public void setOpenStage(int cameraHash, int openStage) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.openStage = openStage;
            }
        }
        managerLock.unlock();
    }

    public void setCloseCalled(int cameraHash, boolean closeCalled) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.closeCalled = closeCalled;
            }
        }
        managerLock.unlock();
    }

    public void setDisposeCalled(int cameraHash, boolean disposeCalled) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.disposeCalled = disposeCalled;
            }
        }
        managerLock.unlock();
    }

    public void setDisposeResult(int cameraHash, boolean disposeResult) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                // Stores 1 or 0, replacing the record's default of -1, which the report levels
                // read as "no successful dispose".
                record.disposeResult = disposeResult ? 1 : 0;
            }
        }
        managerLock.unlock();
    }

    public void setCloseResult(int cameraHash, boolean closeResult) {
        managerLock.lock();
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record != null) {
                record.closeResult = closeResult ? 1 : 0;
            }
        }
        managerLock.unlock();
    }

    /**
     * Returns the key that callers pass to the set* methods. Each call wraps the camera in a new
     * weak reference, so adding the same camera twice creates two independent entries and records.
     */
    public int addXCameraRef(AbstractCamera camera) {

        this.managerLock.lock();
        WeakReference<AbstractCamera> weakXcamera = new WeakReference(camera);
        int weakXcameraHash = SafeCollections.identityHash(weakXcamera);
        Logger2.info(TAG, "innerAddXcameraRef:" + camera + ", weakXcameraHash:" + weakXcameraHash);
        CameraRecord record = new CameraRecord();
        SafeCollections.put(registerMap, weakXcameraHash, record);

        this.cameraList.add(weakXcamera);
        // Starts the periodic check if it is not already running; the first pass runs after
        // checkInterval ms.
        if (!this.isRunningTask) {
            Logger2.info(TAG, "addXCameraRef: postDelayed");
            this.isRunningTask = true;
            this.abnormalStreamIndex = 0;
            ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", this.runnable, this.checkInterval);
        }

        this.managerLock.unlock();
        return weakXcameraHash;
    }


    /**
     * Runs only from the periodic runnable, with managerLock held. It builds snapshots of paused
     * cameras for the multi-camera report and collects hashes of cameras that look left open for
     * the background report.
     */
    private void checkMutilCamera() {

        List<XcameraManager.CameraSnapshot> allCameraInfo = new ArrayList();
        List<Integer> indexForReportInBg = new ArrayList<>();
        XcameraManager.CameraStats stats = new XcameraManager.CameraStats();

        Iterator iterator = SafeCollections.iterator(this.cameraList);
        while(iterator.hasNext()) {
            WeakReference<AbstractCamera> xcameraRef = (WeakReference)iterator.next();
            AbstractCamera camera = xcameraRef.get();
            // Drops a camera that was garbage-collected, or an XCameraImpl that reports it is not
            // ready. Its record is reported and removed before the next camera is examined.
            if (camera == null || camera instanceof XCameraImpl && !((XCameraImpl)camera).isCameraReady()) {
                iterator.remove();
                Logger2.warn(TAG, "checkMutilCamera: disposed");
                checkAndReportAfterDispose(SafeCollections.identityHash(xcameraRef));
            } else {
                boolean needReportList = false;
                boolean disposeCalled = false;
                boolean closeCalled = false;
                // Only cameras whose delegate is in the paused state feed the opened, capturing
                // and abnormal counts.
                if(camera.getCameraDelegate().isPausedState()){
                    // camera 没有 close 或者 dispose
                    addCameraInfoToList(camera, stats, allCameraInfo);

                }
                // The record is looked up only for registered cameras that are not idle. When it
                // is skipped, closeCalled and disposeCalled stay false for the decision below.
                if (registerMap.containsKey(SafeCollections.identityHash(xcameraRef)) && !camera.getCameraDelegate().isIdleState()) {

                    CameraRecord record = SafeCollections.get(registerMap, SafeCollections.identityHash(xcameraRef));
                    closeCalled = record.closeCalled;
                    disposeCalled = record.disposeCalled;

                    if(camera.getCameraDelegate().isPreviewInvisible()) {
                        // Counts consecutive invisible passes; any visible pass resets the count
                        // to zero.
                        record.invisibleCount ++;
                        Logger2.info(TAG, "checkMultiCamera: invisible Index %d", record.invisibleCount);
                    } else {
                        record.invisibleCount = 0;
                    }

                    // Equality makes this fire once per invisible run. With a threshold of 3, the
                    // third consecutive invisible pass reports. The report also deletes the
                    // record, so later passes skip this block for that camera.
                    if(record.invisibleCount == previewInvisibleThresh && (!closeCalled && !disposeCalled || !camera.getCameraDelegate().isIdleState())) {
                        checkAndReportAfterDispose(SafeCollections.identityHash(xcameraRef));
                        // 关闭 preview 没有  close 或者 close 之后 dispose 没有释放
                        if (closeCameraIfInvisible) {
                            // The reference leaves cameraList only when the close callback runs;
                            // until then the camera stays tracked.
                            camera.closeCamera(() -> {
                                Logger2.info(TAG, "checkMultiCamera, closeCameraIfInvisible");
                                removeCameraRef(xcameraRef);
                            });
                        }
                    }
                }
                // A camera that is not idle is always flagged, even if close was called. An idle
                // camera is flagged only when neither close nor dispose was recorded.
                if (camera.getCameraDelegate().isIdleState()) {
                    if (closeCalled) {
                        needReportList = false;
                    } else if (disposeCalled) {
                        needReportList = false;
                    } else {
                        // 已关闭但未调用 close/dispose
                        needReportList = true;
                    }
                } else {
                    // 没有 close
                    needReportList = true;
                }

                if (needReportList) {
                    indexForReportInBg.add(SafeCollections.identityHash(xcameraRef));
                }
            }
        }

        // Both reports use data collected in the single pass above. The background check also
        // advances checkIndexInBg, which the runnable reads right after.
        reportMutilCameraIfNeed(stats, allCameraInfo);
        checkIfInBackground(indexForReportInBg);
    }

    /**
     * Computes a severity level and reports it unless the level is 0, then always removes the
     * record. With record cameraState 0: close and dispose both called with disposeResult 1 gives
     * 0; both called otherwise gives 3; anything less gives 4. With a non-zero state: neither
     * called gives 2; a call made during state 1 or 3 with openStage 0 or 1 gives 5; otherwise 1.
     */
    private void checkAndReportAfterDispose(int cameraHash) {
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            int level = 3;
            if (record.cameraState == 0) {
                if (record.closeCalled && record.disposeCalled) {
                    if (record.disposeResult == 1) {
                        //正常过程本不必上报
                        level = 0;
                    } else {
                        // dispose 未成功
                        level = 3;
                    }
                } else {
                    // close 和 dispose 未都调用
                    level = 4;
                }
            } else {
                if (record.closeCalled || record.disposeCalled) {
                    if ((record.cameraState == 1 || record.cameraState == 3) && (record.openStage == 0 || record.openStage == 1)) {
                        level = 5;
                    } else {
                        level = 1;
                    }
                } else {
                    // 未调用close和dispose
                    level = 2;
                }
            }
            Logger2.info(TAG, "checkAndReportAfterDispose: level %d", level);
            if (level != 0) {
                Map<String, String> mtTags = new HashMap<>();
                // A null businessId is sent as defaultBiz. Since the record starts as defaultBiz
                // and setBusinessId ignores null, this covers only records changed elsewhere.
                SafeCollections.put(mtTags, "business_id", record.businessId != null ? record.businessId : "defaultBiz");
                SafeCollections.put(mtTags, "report_time", "after_dispose");
                Map<String, String> tags = new HashMap<>();
                SafeCollections.put(tags, "business_id", record.businessId != null ? record.businessId : "defaultBiz");
                SafeCollections.put(tags, "report_time", "after_dispose");
                Map<String, Float> map = new HashMap<>();
                SafeCollections.put(map, "camera_state", (float) record.cameraState);
                SafeCollections.put(map, "open_stage", (float) record.openStage);
                SafeCollections.put(map, "close_called", (float) (record.closeCalled ? 1 : 0));
                SafeCollections.put(map, "dispose_called", (float) (record.disposeCalled ? 1 : 0));
                SafeCollections.put(map, "dispose_result", (float) record.disposeResult);
                SafeCollections.put(map, "close_result", (float) record.closeResult);
                SafeCollections.put(map, "close_abnormal_level", (float) level);
                SafeCollections.put(tags, "close_abnormal_level", String.valueOf(level));
                // Only levels 1 and 2 carry an error code, -10003 and -10002 respectively.
                if(level == 1) {
                    SafeCollections.put(map, "camera_error_code", -10003.0F);
                }
                if (level == 2) {
                    SafeCollections.put(map, "camera_error_code", -10002.0F);
                }
                CameraReporter.reportCloseMonitorEvent(tags, mtTags, map);
            }
            // Runs whether or not a report was sent. The set* methods ignore this hash from now
            // on, and checkMutilCamera stops tracking its invisibility.
            registerMap.remove(cameraHash);
        }
    }

    /**
     * Uses the same levels as checkAndReportAfterDispose with one difference. With cameraState 0,
     * a close without dispose, or a dispose with result 1, gives 0. It does not remove the record,
     * so the same camera can be reported at background passes 3, 6, 9 and 12.
     */
    private void checkAndReportInBackground(int cameraHash, int inBgIndex) {
        if (registerMap.containsKey(cameraHash)) {
            CameraRecord record = SafeCollections.get(registerMap, cameraHash);
            if (record == null) {
                return;
            }
            int level = 3;
            if (record.cameraState == 0) {
                if (!record.closeCalled && !record.disposeCalled) {
                    //未调用 close/dispose
                    level = 4;
                } else if (!record.disposeCalled || record.disposeResult == 1) {
                    //正常过程本不必上报
                    level = 0;
                } else {
                    level = 3;
                }
            } else {
                if (record.closeCalled || record.disposeCalled) {
                    if ((record.cameraState == 1 || record.cameraState == 3) && (record.openStage == 0 || record.openStage == 1)) {
                        level = 5;
                    } else {
                        level = 1;
                    }
                } else {
                    //未调用close和dispose
                    level = 2;
                    // At the third background pass, when a camera was never closed or disposed and
                    // the AB flag is on, every non-idle camera is asked to close. This can run
                    // once per flagged camera in the same pass.
                    if (inBgIndex == 3) {
                        if(closeCamerasInback) {
                            closeAllCamera();
                        }
                    }
                }
            }
            Logger2.info(TAG, "checkAndReportInBackground: level: %d, index: %d", level, inBgIndex);
            if (level != 0) {

                Map<String, String> mtTags = new HashMap<>();
                SafeCollections.put(mtTags, "business_id", record.businessId != null ? record.businessId : "defaultBiz");
                SafeCollections.put(mtTags, "report_time", "in_background");
                Map<String, String> tags = new HashMap<>();
                SafeCollections.put(tags, "business_id", record.businessId != null ? record.businessId : "defaultBiz");
                SafeCollections.put(tags, "report_time", "in_background");
                Map<String, Float> map = new HashMap<>();
                SafeCollections.put(map, "camera_state", (float) record.cameraState);
                SafeCollections.put(map, "open_stage", (float) record.openStage);
                SafeCollections.put(map, "close_called", (float) (record.closeCalled ? 1 : 0));
                SafeCollections.put(map, "dispose_called", (float) (record.disposeCalled ? 1 : 0));
                SafeCollections.put(map, "dispose_result", (float) record.disposeResult);
                SafeCollections.put(map, "close_result", (float) record.closeResult);
                SafeCollections.put(map, "close_abnormal_level", (float) level);
                SafeCollections.put(tags, "close_abnormal_level", String.valueOf(level));
                // Sends the pass number divided by 3, so passes 3, 6, 9 and 12 report 1.0, 2.0,
                // 3.0 and 4.0.
                SafeCollections.put(map, "check_index_in_bg", inBgIndex / 3.0F);
                // Integer division makes this true only at pass 12, the last background pass
                // before the runnable stops. Only that final report adds -10001 for level 1 or
                // -10000 for level 2.
                if (inBgIndex / 3 == 4) {
                    if(level == 1) {
                        SafeCollections.put(map, "camera_error_code", -10001.0F);
                    } else if (level == 2) {
                        SafeCollections.put(map, "camera_error_code", -10000.0F);
                    }
                }
                CameraReporter.reportCloseMonitorEvent(tags, mtTags, map);
            }
        }
    }

    /**
     * Collects live non-idle cameras under the lock and prunes cleared references. It then
     * releases the lock and requests closes without waiting for them; each reference is removed
     * from cameraList in its own close callback.
     */
    private void closeAllCamera() {
        Logger2.info(TAG, "closeAllCamera %d", SafeCollections.size(this.cameraList));
        List<WeakReference<AbstractCamera>> needCloseList = new ArrayList();
        // When called from the background check, the runnable already holds this reentrant lock.
        // This unlock then only drops the inner hold, and the closes below still run with the lock
        // held.
        this.managerLock.lock();

        Iterator iterator = SafeCollections.iterator(this.cameraList);

        while(iterator.hasNext()) {
            WeakReference<AbstractCamera> xcameraRef = (WeakReference)iterator.next();
            AbstractCamera camera = xcameraRef.get();
            if (camera == null) {
                iterator.remove();
            } else if (!camera.getCameraDelegate().isIdleState()) {
                needCloseList.add(xcameraRef);
            }
        }

        this.managerLock.unlock();
        if (!needCloseList.isEmpty()) {
            Logger2.error(TAG, "closeUnusedCamera count:" + SafeCollections.size(needCloseList));
            iterator = SafeCollections.iterator(needCloseList);

            while(iterator.hasNext()) {
                WeakReference<AbstractCamera> needCloseXcamera = (WeakReference)iterator.next();
                AbstractCamera xcamera = needCloseXcamera.get();
                if (xcamera != null) {
                    xcamera.closeCamera(() -> {
                        removeCameraRef(needCloseXcamera);
                        Logger2.info(TAG, "closeAllCamera, onCameraClosed");
                    });

                }
            }
        }
    }

    /**
     * Locks because close callbacks may arrive on another thread. Removing a reference that is
     * already gone leaves the list unchanged.
     */
    private void removeCameraRef(WeakReference<AbstractCamera> ref) {
        managerLock.lock();
        try {
            cameraList.remove(ref);
        } finally {
            managerLock.unlock();
        }
    }

    /**
     * Does nothing in the foreground. In the background, it reports only on every third pass and
     * only if the previous pass was also abnormal. For example, abnormal passes 2 and 3 trigger a
     * report at pass 3; a clean pass 2 suppresses it.
     */
    private void checkIfInBackground(List<Integer> indexForReportInBg) {
        if (isBackground) {
            this.checkIndexInBg += 1;
            if (indexForReportInBg.isEmpty()) {
                lastCheckAbnormalInBg = false;
            } else {
                if (this.checkIndexInBg % 3 == 0 && lastCheckAbnormalInBg) {
                    for (int i = 0; i < SafeCollections.size(indexForReportInBg); ++i) {
                        checkAndReportInBackground(NullUnboxGuard.unboxInteger(SafeCollections.get(indexForReportInBg, i)), this.checkIndexInBg);
                    }
                }

                lastCheckAbnormalInBg = true;
            }
        }

    }

    /**
     * Asks every tracked non-idle camera other than xcamera to close, then blocks the caller until
     * all close callbacks arrive or closeTimeOut ms pass. Returns how many cameras it tried to
     * close, whether or not they finished in time. A null argument returns 0 without touching any
     * state.
     */
    public int closeUnusedCamera(AbstractCamera xcamera) {

        if (xcamera == null) {
            return 0;
        }
        this.useSafeOpen = true;
        long startTime = SystemClock.elapsedRealtime();
        List<WeakReference<AbstractCamera>> needCloseList = new ArrayList();
        this.managerLock.lock();
        Logger2.info(TAG, "camera count: %d", SafeCollections.size(this.cameraList));
        Iterator iterator = SafeCollections.iterator(this.cameraList);

        while(iterator.hasNext()) {
            WeakReference<AbstractCamera> ref = (WeakReference)iterator.next();
            AbstractCamera camera = ref.get();
            if (camera == null) {
                iterator.remove();
                Logger2.warn(TAG, "closeUnusedCamera: disposed");
                // A collected camera is reported and its record removed here, the same as in the
                // periodic check.
                checkAndReportAfterDispose(SafeCollections.identityHash(ref));
                continue;
            }
            if (camera != xcamera && !camera.getCameraDelegate().isIdleState()) {
                needCloseList.add(ref);
            }
        }

        // The lock is released before closing and waiting, so the wait of up to closeTimeOut ms
        // does not block the periodic check or the set* methods.
        this.managerLock.unlock();
        int closeSum = SafeCollections.size(needCloseList);
        if (!needCloseList.isEmpty()) {
            // The count covers every collected reference. A reference cleared between collection
            // and closing counts down at once, so the wait still ends after the remaining
            // callbacks.
            final CountDownLatch latch = new CountDownLatch(SafeCollections.size(needCloseList));
            Logger2.error(TAG, "closeUnusedCamera count:" + SafeCollections.size(needCloseList));
            Iterator closeIterator = SafeCollections.iterator(needCloseList);

            while(closeIterator.hasNext()) {
                WeakReference<AbstractCamera> needCloseXcamera = (WeakReference)closeIterator.next();
                AbstractCamera camera = needCloseXcamera.get();
                if (camera == null) {
                    latch.countDown();
                } else {
                    camera.closeCamera(new CameraClosedListener() {
                        @Override
                        public void onCameraClosed() {
                            Logger2.error(TAG, "closeCamera cost:" + (SystemClock.elapsedRealtime() - startTime));
                            latch.countDown();
                        }
                    });
                }
            }

            try {
                // On timeout or interruption the method only logs and returns normally; any
                // cameras still closing finish on their own.
                if (!latch.await((long)this.closeTimeOut, TimeUnit.MILLISECONDS)) {
                    Logger2.error(TAG, "closeUnusedCamera wait timeout %d", this.closeTimeOut);
                }
            } catch (InterruptedException e) {
                Logger2.info(TAG, "closeUnusedCamera InterruptedException" + Log.getStackTraceString(e));
            }
        }
        Logger2.info(TAG, "closeUnusedCamera cost = " + (SystemClock.elapsedRealtime() - startTime));
        return closeSum;
    }
    /**
     * Classifies one paused camera and updates the pass totals. Only the idle outcome counts as
     * abnormal; a recently opened camera is neither capturing nor abnormal.
     */
    private void addCameraInfoToList(AbstractCamera camera, XcameraManager.CameraStats stats, List<XcameraManager.CameraSnapshot> info) {
        long nowCaptureTime = SystemClock.elapsedRealtime();
        ++stats.openedCount;
        XcameraManager.CameraSnapshot snapshot = new XcameraManager.CameraSnapshot();
        snapshot.openedDuration = (int)(nowCaptureTime - camera.getCameraDelegate().getOpenTime());
        snapshot.businessId = camera.getCameraDelegate().getBusinessId();
        // This hash is taken from the camera itself, not its weak reference, so it does not match
        // the registerMap keys.
        snapshot.cameraHash = (long) SafeCollections.identityHash(camera);
        // For example, with intervalThresh 200 and openedDurThresh 2000: a frame 150 ms ago means
        // capturing. A frame 500 ms ago on a camera opened 1500 ms ago means recentlyOpened. If
        // that camera had been open 5000 ms, it would count as idle and abnormal.
        if (nowCaptureTime - camera.getCameraDelegate().getLastFrameTime() < this.intervalThresh) {
            ++stats.capturingCount;
            snapshot.captureState = XcameraManager.CaptureState.capturing;
        } else if (snapshot.openedDuration < this.openedDurThresh) {
            snapshot.captureState = XcameraManager.CaptureState.recentlyOpened;
        } else {
            ++stats.abnormalCount;
            snapshot.captureState = XcameraManager.CaptureState.idle;
        }

        info.add(snapshot);
    }

    /**
     * Picks one AbnormalType from the pass totals and reports the snapshots unless the type is
     * normal. With a single paused camera, only an idle one is abnormal. With several: all idle
     * gives allClosed, more than one capturing gives multiCapturing, and none capturing with some
     * recently opened gives other.
     */
    private void reportMutilCameraIfNeed(XcameraManager.CameraStats stats, List<XcameraManager.CameraSnapshot> info) {
        Map<String, String> tags = new HashMap();
        Map<String, Float> map = new HashMap();
        int type = XcameraManager.AbnormalType.normal;
        if (stats.openedCount == 1) {
            if (stats.abnormalCount == 1) {
                type = XcameraManager.AbnormalType.oneClosed;
            }
        } else if (stats.openedCount > 1) {
            // Sorts ascending by opened duration, so index 0 is the most recently opened paused
            // camera.
            Collections.sort(info);
            if (stats.abnormalCount == stats.openedCount) {
                type = XcameraManager.AbnormalType.allClosed;
            } else if (stats.capturingCount == 1) {
                // With exactly one capturing camera, this tells whether it is the newest. For
                // example, if a camera opened 1 s ago is idle and one opened 10 s ago captures,
                // the type is firstNotCapturing.
                if (SafeCollections.get(info, 0).captureState != XcameraManager.CaptureState.capturing) {
                    type = XcameraManager.AbnormalType.firstNotCapturing;
                } else {
                    type = XcameraManager.AbnormalType.firstCapturing;
                }
            } else if (stats.capturingCount > 1) {
                type = XcameraManager.AbnormalType.multiCapturing;
            } else {
                type = XcameraManager.AbnormalType.other;
            }
        }

        if (type == XcameraManager.AbnormalType.normal) {
            this.abnormalStreamIndex = 0;
        } else {
            StringBuilder bizIdSeq = new StringBuilder();
            StringBuilder captureState = new StringBuilder();
            StringBuilder cameraIdSeq = new StringBuilder();

            XcameraManager.CameraSnapshot snapshot;
            // The update clause appends each capture state after the loop body, so the three
            // sequences stay aligned in sorted order with a trailing separator.
            for(Iterator iterator = SafeCollections.iterator(info); iterator.hasNext(); captureState.append(snapshot.captureState + "|")) {
                snapshot = (XcameraManager.CameraSnapshot)iterator.next();
                bizIdSeq.append(snapshot.businessId + "|");
                cameraIdSeq.append(snapshot.cameraHash + "|");
            }

            SafeCollections.put(tags, "abnormal_biz_list", bizIdSeq.toString());
            SafeCollections.put(tags, "abnormal_capturing_list", captureState.toString());
            SafeCollections.put(map, "opened_count", (float)stats.openedCount);
            SafeCollections.put(map, "capturing_count", (float)stats.capturingCount);
            SafeCollections.put(map, "abnormal_type", (float)type);
            // Post-increment sends 0 for the first abnormal pass of a run, 1 for the next, and so
            // on until a normal pass resets it.
            SafeCollections.put(map, "abnormal_stream_index", (float)(this.abnormalStreamIndex++));
            SafeCollections.put(map, "use_safe_open", this.useSafeOpen ? 1.0F : 0.0F);
            Logger2.info(TAG, "checkMutilCamera:{" + bizIdSeq.toString() + "}{" + cameraIdSeq.toString() + "}{" + captureState.toString() + "}");
            CameraReporter.reportAbnormalCaptureEvent(tags, map);
        }

    }

    /**
     * Returns true as soon as one live camera has a delegate state other than 0. Cleared
     * references are skipped but not removed here.
     */
    public boolean isCameraInUse() {
        this.managerLock.lock();
        Iterator iterator = SafeCollections.iterator(this.cameraList);

        boolean isInUse;
        while (true) {
            if (!iterator.hasNext()) {
                isInUse = false;
                break;
            }

            WeakReference<AbstractCamera> xcameraRef = (WeakReference)iterator.next();
            AbstractCamera xcamera = xcameraRef.get();
            if (xcamera != null && xcamera.getCameraDelegate().getCameraState() != 0) {
                isInUse = true;
                break;
            }
        }

        this.managerLock.unlock();
        return isInUse;
    }


    /**
     * Orders snapshots by opened duration, ascending, for the sort in reportMutilCameraIfNeed.
     */
    public class CameraSnapshot implements Comparable {
        public int openedDuration;
        public int captureState;
        public long cameraHash;
        public String businessId;

        @Override
        public int compareTo(Object o) {
            XcameraManager.CameraSnapshot compareItem = (XcameraManager.CameraSnapshot)o;
            return this.compareOpenedDuration(compareItem);
        }

        public int compareOpenedDuration(XcameraManager.CameraSnapshot other) {
            return Integer.valueOf(this.openedDuration).compareTo(Integer.valueOf(other.openedDuration));
        }
    }

    /**
     * Per-pass totals filled by addCameraInfoToList. capturingCount plus abnormalCount can be less
     * than openedCount, because recently opened cameras count only as opened.
     */
    public class CameraStats {
        public int openedCount;
        public int capturingCount;
        public int abnormalCount;
    }

    /**
     * Values are sent as abnormal_type in the capture report; normal is never reported.
     */
    public static class AbnormalType {
        public static int normal = 0;
        public static int oneClosed = 1;
        public static int allClosed = 2;
        public static int multiCapturing = 3;
        public static int firstNotCapturing = 4;
        public static int firstCapturing = 5;
        public static int other = 6;
    }

    /**
     * Values are sent in abnormal_capturing_list. recentlyOpened means no recent frame but still
     * within openedDurThresh of opening.
     */
    public static class CaptureState {
        public static int recentlyOpened = -1;
        public static int idle = 0;
        public static int capturing = 1;
    }

    /**
     * Lifecycle facts a camera's owner reports through the set* methods, read by both close-report
     * level calculations.
     */
    public class CameraRecord {

        public String businessId = "defaultBiz";
        public int cameraState = 0;
        public int openStage = 0;

        public boolean closeCalled;
        public boolean disposeCalled;
        /**
         * -1 means no result has been recorded. Both level calculations treat anything but 1 as an
         * unsuccessful dispose.
         */
        public int disposeResult = -1;
        public int closeResult = -1;
        /**
         * Consecutive invisible passes, compared for equality against previewInvisibleThresh.
         */
        public int invisibleCount = 0;

    }
}
