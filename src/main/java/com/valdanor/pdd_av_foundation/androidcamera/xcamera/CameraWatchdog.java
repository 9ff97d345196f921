/*
 * Closes camera devices left open while the app is in the background. Open Camera1 and Camera2
 * instances are recorded as weak references through the opened and closed calls. A CameraManager
 * availability callback on a private worker thread tracks whether camera "0" or "1" is in use. Two
 * triggers check for leftovers: a camera becoming unavailable, and a task on the main handler that
 * starts when the app goes to the background and repeats up to MAX_RETRY_COUNT times. Closing
 * happens on the worker thread, and each close, collected reference or apparent blockage is sent
 * as a tracking event.
 */
package com.valdanor.pdd_av_foundation.androidcamera.xcamera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pdd_av_foundation.lifecycle.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.IntConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.app.AppStateChecker;
import com.valdanor.pinduoduo.lifecycle.AppStatusManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraWatchdog implements AppLifecycle.Listener {

    private static final String TAG = "CameraWatchdog";
    /**
     * Both settings are read from configuration once, at class initialization, with "5000" and "3"
     * as the default strings.
     */
    private static final int WATCHDOG_CHECK_INTERVAL = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.watchdog_check_interval", "5000"), 5000);
    private static final int MAX_RETRY_COUNT = IntConfigParser.parseInt(ConfigServiceProxy.getInstance().getConfiguration("camera.watchdog_max_retry_cnt", "3"), 3);

    /**
     * A CopyOnWriteArrayList lets the worker thread walk the list while other threads add or
     * remove records.
     */
    private final List<CameraRecord> openCameras = new CopyOnWriteArrayList<>();
    private final AvailabilityListener availabilityListener = new AvailabilityListener();
    private final WatchdogTask watchdogTask = new WatchdogTask();
    private HandlerThread watchdogThread;
    private PddHandler workHandler;
    private PddHandler mainHandler;
    /**
     * volatile because the availability callback writes it on the worker thread while WatchdogTask
     * reads it on the main thread.
     */
    private volatile boolean cameraInUse;
    /**
     * Counts the runs of WatchdogTask since the app last went to the background, where it is reset
     * and the task posted, so each background stay gets at most MAX_RETRY_COUNT periodic checks.
     */
    private int retryCount = 0;
    /**
     * Sent with every report; empty until setBusinessId is called.
     */
    private String businessId = "";

    public static CameraWatchdog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class defers construction, and with it the thread and listener setup in init,
     * until getInstance is first called.
     */
    private static class SingletonHolder {
        private static final CameraWatchdog INSTANCE = new CameraWatchdog();
    }

    private CameraWatchdog() {
        init();
    }

    private void init() {
        Context context = CommonShell.getInstance().getContext();
        // Without a context, init returns before creating either handler or registering any
        // listener.
        if (context == null) {
            Logger2.error(TAG, "context is null");
            return;
        }
        CameraManager cameraManager = (CameraManager) SensitiveApiGuard.getSystemService(context, Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                watchdogThread = ThreadUtils2.createSubBizThread(SubThreadBiz.AVCpu);
                workHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, watchdogThread.getLooper()).build();
                // Registration is posted so that it happens on the worker thread rather than the
                // caller's.
                workHandler.post("CameraWatchdog#realInit", () -> registerAvailability(cameraManager));
            } catch (Exception e) {
                Logger2.info(TAG, e);
            }
        } else {
            Logger2.error(TAG, "cameraManager is null");
        }
        mainHandler = HandlerBuilder.generateMain(ThreadBiz.AVSDK).build();
        AppLifecycle.addListener(this);
        AppStatusManager.addCallback(new AppStateListener() {
            @Override
            public void onAppBackground() {
                // Each move to the background starts a fresh round of checks, replacing a round
                // still pending from the last one.
                retryCount = 0;
                mainHandler.removeCallbacks(watchdogTask);
                mainHandler.post("CameraWatchdog#onAppBackground", watchdogTask);
            }
        });
    }

    private void registerAvailability(CameraManager cameraManager) {
        // Passing the worker handler makes the availability callbacks, and the checks they
        // trigger, run on the worker thread.
        cameraManager.registerAvailabilityCallback(availabilityListener, workHandler.getOriginHandler());
    }

    public void onCamera2Opened(CameraDevice device) {
        // A record is added on every call, even for a device already listed.
        openCameras.add(new CameraRecord(device));
        Logger2.info(TAG, "onCamera2Opened list size: " + SafeCollections.size(openCameras));
    }

    public void onCamera2Closed(CameraDevice device) {
        Iterator iterator = SafeCollections.iterator(openCameras);
        while (iterator.hasNext()) {
            CameraRecord item = (CameraRecord) iterator.next();
            // Matches by identity. A record whose weak reference was cleared returns null here, so
            // it stays until closeUnclosedCameras removes it.
            if (item.getDevice() == device) {
                openCameras.remove(item);
            }
        }
        Logger2.info(TAG, "onCamera2Closed list size: " + SafeCollections.size(openCameras));
    }

    public void onCamera1Opened(Camera camera, String operationId) {
        openCameras.add(new CameraRecord(camera, operationId));
        Logger2.info(TAG, "onCamera1Opened list size: " + SafeCollections.size(openCameras));
    }

    public void onCamera1Closed(Camera camera) {
        Iterator iterator = SafeCollections.iterator(openCameras);
        while (iterator.hasNext()) {
            CameraRecord item = (CameraRecord) iterator.next();
            // Same identity match as onCamera2Closed, applied to Camera1 records.
            if (item.getCamera() == camera) {
                openCameras.remove(item);
            }
        }
        Logger2.info(TAG, "onCamera1Closed list size: " + SafeCollections.size(openCameras));
    }

    // Only acts while the app is in background and a camera is reported as in use.
    private void checkUnClosedCamera(String currentCameraId) {
        if (AppStateChecker.isForeground()) {
            return;
        }
        if (!cameraInUse) {
            Logger2.info(TAG, "no camera use");
            return;
        }
        Logger2.info(TAG, "checkUnClosedCamera list size: " + SafeCollections.size(openCameras));
        // The close is posted to the worker thread rather than run here, so the main-thread
        // WatchdogTask path never waits on a device close.
        if (!openCameras.isEmpty()) {
            scheduleClose();
        }
    }

    private void scheduleClose() {
        workHandler.post("CameraWatchdog#closeOnWorkThread", ()->closeUnclosedCameras());
    }

    private void closeUnclosedCameras() {
        // Checked again because the app can return to the foreground between posting and running.
        if (AppStateChecker.isForeground()) {
            return;
        }
        Logger2.info(TAG, "close in work thread");
        Iterator iterator = SafeCollections.iterator(openCameras);
        while (iterator.hasNext()) {
            CameraRecord item = (CameraRecord) iterator.next();
            int cameraType = item.cameraType;
            long startTime;
            long cost;
            // A record whose camera was already collected cannot be closed and is only reported.
            // Either way the record is removed, so the list ends up empty apart from records added
            // meanwhile.
            if (item.isAlive()) {
                startTime = System.currentTimeMillis();
                Logger2.info(TAG, "close device start:" + SafeCollections.hashCode(item));
                item.closeDevice();
                // cost is the wall-clock milliseconds spent in closeDevice; for example, a close
                // starting at 1000 and returning at 1250 reports 250.
                cost = System.currentTimeMillis() - startTime;
                Logger2.info(TAG, "close device finish, cost " + cost);
                reportCloseFinish(cost, cameraType);
            } else {
                reportCloseNoRef(cameraType);
            }
            openCameras.remove(item);
        }
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * Called from WatchdogTask on the main thread. It dumps the stack of the worker thread, which
     * is where closeUnclosedCameras runs.
     */
    private void reportCloseBlocked(Thread watchdogThread) {
        Map<String, String> extra = new HashMap<>();
        SafeCollections.put(extra, "event_type", "close_camera_blocked");
        SafeCollections.put(extra, "stack_trace", ThreadUtils2.dumpThreadStack(watchdogThread, true));
        SafeCollections.put(extra, "business_id", businessId);
        reportEvent(extra, new HashMap<>());
    }

    private void reportCloseFinish(long cost, int cameraType) {
        Map<String, String> extra = new HashMap<>();
        SafeCollections.put(extra, "event_type", "close_camera_finish");
        SafeCollections.put(extra, "business_id", businessId);
        Map<String, Float> floats = new HashMap<>();
        // cost and cameraType go in the float map, so a cameraType of 2 is sent as 2.0.
        SafeCollections.put(floats, "cost", Float.valueOf(cost));
        SafeCollections.put(floats, "camera_type", Float.valueOf(cameraType));
        reportEvent(extra, floats);
    }

    private void reportCloseNoRef(int cameraType) {
        Map<String, String> extra = new HashMap<>();
        SafeCollections.put(extra, "event_type", "close_camera_no_ref");
        SafeCollections.put(extra, "business_id", businessId);
        Map<String, Float> floats = new HashMap<>();
        SafeCollections.put(floats, "camera_type", Float.valueOf(cameraType));
        reportEvent(extra, floats);
    }

    /**
     * All three reports share this event id and differ by event_type. Any Throwable from building
     * or sending is caught and logged, so a report cannot interrupt the close loop.
     */
    private void reportEvent(Map<String, String> extra, Map<String, Float> floats) {
        try {
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(90469L).setExtras(extra).setFloatFields(floats).build();
            EventTracker.getInstance().report(customReportParams);
        } catch (Throwable e) {
            Logger2.info(TAG, e);
        }
    }

    /**
     * Exactly one of camera1Ref and device2Ref is set, chosen by the constructor, and cameraType
     * records which: 1 for Camera1 and 2 for CameraDevice. Weak references keep the watchdog from
     * keeping cameras alive.
     */
    private static class CameraRecord {
        WeakReference<Camera> camera1Ref;
        WeakReference<CameraDevice> device2Ref;
        int cameraType;
        String operationId;

        public CameraRecord(Camera camera, String operationId) {
            this.camera1Ref = new WeakReference<>(camera);
            this.operationId = operationId;
            cameraType = 1;
        }

        public CameraRecord(CameraDevice device) {
            this.device2Ref = new WeakReference<>(device);
            cameraType = 2;
        }

        public void closeDevice() {
            // Exceptions from release or close are logged, not thrown, so one failing device does
            // not stop the loop from handling the rest.
            if (camera1Ref != null) {
                Camera camera = camera1Ref.get();
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e) {
                        Logger2.error(TAG, "close: camera.release() ", e);
                    }
                }
            } else if (device2Ref != null) {
                CameraDevice cameraDevice = device2Ref.get();
                if (cameraDevice != null) {
                    try {
                        cameraDevice.close();
                    } catch (Exception e) {
                        Logger2.error(TAG, "close: device.close() ", e);
                    }
                }
            }
        }

        public boolean isAlive() {
            if (camera1Ref != null) {
                return camera1Ref.get() != null;
            } else {
                // Reached only for a CameraDevice record, whose constructor set device2Ref.
                return device2Ref.get() != null;
            }
        }

        public Camera getCamera() {
            return camera1Ref != null ? camera1Ref.get() : null;
        }

        public CameraDevice getDevice() {
            return device2Ref != null ? device2Ref.get() : null;
        }
    }

    /**
     * Runs on the worker thread. Only the ids "0" and "1" are tracked; any other id changes
     * nothing but still returns the combined state.
     */
    private class AvailabilityListener extends CameraManager.AvailabilityCallback {
        boolean cameraZeroUsing = false;
        boolean cameraOneUsing = false;

        @Override
        public void onCameraAvailable(String cameraId) {
            super.onCameraAvailable(cameraId);
            Logger2.error(TAG, "onCameraAvailable " + cameraId);
            // cameraInUse stays true while either tracked camera is unavailable; for example, "0"
            // unavailable and then "1" available still leaves it true.
            cameraInUse = updateUsage(cameraId, false);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            super.onCameraUnavailable(cameraId);
            Logger2.error(TAG, "onCameraUnavailable " + cameraId);
            cameraInUse = updateUsage(cameraId, true);
            // Only an unavailable event triggers a check; a camera becoming available needs no
            // close.
            checkUnClosedCamera(cameraId);
        }

        public boolean updateUsage(String cameraId, boolean used) {
            if (TextUtils.equals("0", cameraId)) {
                cameraZeroUsing = used;
            } else if (TextUtils.equals("1", cameraId)) {
                cameraOneUsing = used;
            }
            Logger2.info(TAG, "cameraId: %s, isUsing: %s", cameraId, used);
            return cameraZeroUsing || cameraOneUsing;
        }
    }

    public class WatchdogTask implements Runnable {
        @Override
        public void run() {
            // Take MAX_RETRY_COUNT as 3. Runs 1 to 3 repost themselves before checking, so the
            // next run is queued even if the check returns early. Run 4 only reports a blocked
            // close, and only if a camera is still in use with records left. It does not repost,
            // so the cycle stops until onAppBackground resets the count.
            retryCount++;
            if (retryCount <= MAX_RETRY_COUNT) {
                mainHandler.postDelayed("CameraWatchdog#run", this, WATCHDOG_CHECK_INTERVAL);
                checkUnClosedCamera(null);
            } else if (retryCount == MAX_RETRY_COUNT + 1 && cameraInUse && !openCameras.isEmpty()) {
                reportCloseBlocked(watchdogThread);
            }
        }
    }

    /**
     * Has no effect; a call through getInstance creates the instance on first use.
     */
    public void noop() {
    }

}
