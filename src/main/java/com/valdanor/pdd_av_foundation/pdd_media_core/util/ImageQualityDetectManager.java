/*
 * A lazily created singleton guards a native image-quality SDK. Under one lock, each detectQuality
 * call walks staged startup checks: module load requested, module loaded, model path known, SDK
 * init requested, SDK ready. It returns 1 while any stage is incomplete and runs detection only
 * after all pass. A self-rescheduling idle task releases the SDK after idleTimeoutMs without
 * detection and clears initRequested, so the next call reinitializes. SDK init cost and the
 * interval at a scene change are reported as tracking events.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PnnListener;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PnnManagerImpl;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PnnManagerShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageQualityDetectManager {
    private final String tag = "ImageQualityDetectManager";
    private final int typeCode = 1;
    private PnnManagerImpl pnnManager;
    private Context appContext;
    private String modelPath;
    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a half-constructed instance.
     */
    private static volatile ImageQualityDetectManager instance;
    private boolean pnnRequested = false;
    private boolean pnnLoaded = false;
    private boolean paiReady = false;
    private long loadStartMs;
    private ImageQualityUtil qualityUtil = new ImageQualityUtil();

    /**
     * Guards the stage flags, lastDetectMs and lastScene, which detectQuality and idleCheckTask
     * both touch.
     */
    private ReentrantLock lock = new ReentrantLock(false);
    /**
     * getAndSet lets only one call start SDK init until the idle task clears the flag.
     */
    private AtomicBoolean initRequested = new AtomicBoolean(false);
    /**
     * elapsedRealtime of the latest detectQuality call; idle time and scene intervals are measured
     * from it.
     */
    private long lastDetectMs;
    /**
     * 0 means no scene seen yet, so the first call never reports an interval.
     */
    private int lastScene;

    /**
     * 300000 ms idle before release, checked every 120000 ms.
     */
    private static int idleTimeoutMs = 5 * 60 * 1000;
    private static int checkIntervalMs = 2 * 60 * 1000;

    private ImageQualityDetectManager() {
    }

    // releases the SDK once it has been idle too long, otherwise checks again later
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public void run() {
            long sdkIdleMs = SystemClock.elapsedRealtime() - lastDetectMs;
            Logger2.info(tag, "execute runnable " + sdkIdleMs + "ms");
            lock.lock();
            // With the defaults and no detections after init at t=0, checks run at 2 min (idle 2)
            // and 4 min (idle 4), and the SDK is released at 6 min (idle 6 > 5).
            if (sdkIdleMs > idleTimeoutMs) {
                paiReady = false;
                // Clearing this makes the next detectQuality go through initPaiSdk again.
                initRequested.set(false);
                Logger2.info(tag, "release paiSDK " + " idle for " + sdkIdleMs + "ms");
                qualityUtil.releaseSdk();
            } else {
                // Rescheduled only when not released, so the check chain ends with a release and
                // initPaiSdk starts a new one.
                ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", this, checkIntervalMs);
            }
            lock.unlock();
        }
    };

    private PnnListener loadCallback = new PnnListener() {

    };

    /**
     * Runs on the caller's thread while detectQuality holds the lock, so detection waits until
     * init finishes.
     */
    private void initPaiSdk() {
        long processInitTime = SystemClock.elapsedRealtime();
        if (qualityUtil.initSdk(modelPath)) {
            paiReady = true;
            long initCost = SystemClock.elapsedRealtime() - processInitTime;
            Logger2.info(tag, "avpai# init paiSDK cost = " + initCost);
            reportInitCost(initCost);
        } else {
            paiReady = false;
            Logger2.info(tag, "avpai# init paiSDK fail");
        }
        // Scheduled on success and failure alike, so a failed init can also reach release and be
        // retried after an idle period.
        ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", idleCheckTask, checkIntervalMs);
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free once the
     * instance exists.
     */
    public static ImageQualityDetectManager getInstance() {
        if (instance == null) {
            synchronized (ImageQualityDetectManager.class) {
                if (instance == null) {
                    instance = new ImageQualityDetectManager();
                }
            }
        }
        return instance;
    }


    /**
     * Returns 1 while not ready, 0 when the frame has no buffer or the SDK type is unknown, and 3
     * to 5 for a detected quality. Every early return unlocks by hand before returning; only the
     * detection path unlocks in finally.
     */
    public int detectQuality(PddFrame.ByteBufferFrame frame, int[] cost, int scene) {
        lock.lock();
        // Must run before lastDetectMs and lastScene are overwritten, because it reads their
        // previous values.
        onSceneChanged(scene);
        lastDetectMs = SystemClock.elapsedRealtime();
        lastScene = scene;
        if (!pnnRequested) {
            pnnRequested = true;
            loadPaiModule();
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, start load pnn");
            return 1;
        }
        if (!pnnLoaded) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, is loading pnn");
            return 1;
        }
        if (modelPath == null) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, pnn loaded fail, path is null");
            return 1;
        }

        // The call that starts init returns 1 even if init succeeds; the following call proceeds
        // to detection.
        if (!initRequested.getAndSet(true)) {
            initPaiSdk();
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, start init pai sdk");
            return 1;
        }
        if (!paiReady) {
            lock.unlock();
            Logger2.warn(tag, "avpai# detectImageQuality fail not ready, pai sdk not ready");
            return 1;
        }
        try {
            return runQualityDetect(frame, cost);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes cost[0] only when the SDK runs. Any SDK value outside 0 to 2, such as -1 from
     * ImageQualityUtil when no handle exists, yields 0.
     */
    private int runQualityDetect(PddFrame.ByteBufferFrame frame, int[] cost) {
        int imageType = 0;
        if (frame.getByteBuffer() == null) {
            return imageType;
        }
        ByteBuffer byteBuffer = frame.getByteBuffer().duplicate();
        if (paiReady && byteBuffer != null) {
            byteBuffer.rewind();
            byte[] data;
            // A heap buffer's backing array is passed without copying; otherwise the bytes from
            // position 0 up to the limit are copied.
            if (byteBuffer.hasArray()) {
                data = byteBuffer.array();
            } else {
                data = new byte[byteBuffer.remaining()];
                byteBuffer.get(data);
            }
            long st = SystemClock.elapsedRealtime();
            int picQualityType = qualityUtil.detectQuality(frame.getHeight(), frame.getWidth(), typeCode, data, frame.getRotation(), 0);
            long ct = SystemClock.elapsedRealtime() - st;
            cost[0] = (int) ct;
            Logger2.info(tag, "avpai# picQualityDetect type = " + picQualityType + ", cost = " + ct);
            // SDK quality types 0..2 map to result codes 3..5
            switch (picQualityType) {
                case 0:
                    imageType = 3;
                    break;
                case 1:
                    imageType = 4;
                    break;
                case 2:
                    imageType = 5;
                    break;
            }
        }
        return imageType;
    }

    /**
     * Runs on a pool thread so detectQuality returns at once; pnnManager, appContext and
     * loadStartMs are written there without the lock.
     */
    private void loadPaiModule() {
        Logger2.info(tag, "avpai# loadPaiModule start");
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "ImageQualityDetectManager#picQualityDetect", new Runnable() {
            @Override
            public void run() {
                pnnManager = PnnManagerShell.createPnnManager();
                appContext = CommonShell.getInstance().getContext();
                if (pnnManager != null && appContext != null) {
                    Logger2.info(tag, "avpai# start load pai module");
                    loadStartMs = SystemClock.elapsedRealtime();
                    pnnManager.initPnn(appContext, loadCallback, 2);
                } else {
                    Logger2.info(tag, "avpai# pnnManager unavailable");
                }
            }
        });
    }

    /**
     * With lastScene 1, scene 2 and a previous call 4000 ms earlier, 4000 is reported: the time
     * since the last call, not the scene's length.
     */
    private void onSceneChanged(int scene) {
        if (lastScene != 0 && scene != lastScene) {
            long recordCost = SystemClock.elapsedRealtime() - lastDetectMs;
            reportDetectInterval(recordCost);
        }
    }

    /**
     * Reports under event id 90469 with event_type picDetect; any Throwable while building or
     * reporting is logged, not thrown.
     */
    private void reportInitCost(long initCost) {
        Map<String, String> stringMap = new HashMap<>();
        SafeCollections.put(stringMap, "event_type", "picDetect");
        Map<String, Float> floatMap = new HashMap<>();
        SafeCollections.put(floatMap, "init_pai_cost", (float) initCost);
        try {
            Logger2.info(tag, "report_init_pai_sdk_cost 90469, stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(90469L)
                    .setExtras(stringMap)
                    .setFloatFields(floatMap)
                    .build();
            EventTracker.getInstance().report(customReportParams);
        } catch (Throwable e) {
            Logger2.logException(tag, e);
        }
    }

    /**
     * Same event id and event_type as reportInitCost, carrying the scene-change interval instead.
     */
    private void reportDetectInterval(long intervalMs) {
        Map<String, String> stringMap = new HashMap<>();
        SafeCollections.put(stringMap, "event_type", "picDetect");
        Map<String, Float> floatMap = new HashMap<>();
        SafeCollections.put(floatMap, "pic_detect_interval", (float) intervalMs);
        try {
            Logger2.info(tag, "report_pic_detect_interval 90469, stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(90469L)
                    .setExtras(stringMap)
                    .setFloatFields(floatMap)
                    .build();
            EventTracker.getInstance().report(customReportParams);
        } catch (Throwable e) {
            Logger2.logException(tag, e);
        }
    }
}
