/*
 * Collects camera session metrics and sends them as custom events under group id 90469 through
 * EventTracker, logging each payload with Logger2. When an "openStop" node event reports a
 * successful open, a runnable on a dedicated handler thread repeatedly refreshes effect data from
 * the weakly held CameraInfo and sends a "stream" event with device load, fps buckets, lux and
 * effect data. "closeStart" and "closeStop" end that loop. Shared helpers build the base and
 * session string and float maps that most instance events start from, while the static methods
 * send one-off events with no session context. While the recording flag is true, each stream
 * snapshot is added to running sums that "recordFinish" turns into averages.
 */
package com.valdanor.pdd_av_foundation.androidcamera.error;

import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.camerautil.LightSensor;
import com.valdanor.pdd_av_foundation.androidcamera.flash.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.flash.CameraStateTracker;
import com.valdanor.pdd_av_foundation.androidcamera.flash.FaceStats;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraInfo;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.FixedExpRecords;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CapabilityImpl;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.CapabilityShell;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CameraReporter {
    /**
     * Whitelist for effect float keys: reportStreamEvents keeps only these keys via retainAll, and
     * they go into the log text only, never into the sent float map.
     */
    private static final HashSet<String> effectTimingKeys = new HashSet<>(Arrays.asList(new String[]{"effect_total_time", "effect_algo_time", "effect_hand_detect_time", "face_detect_avg_Time", "effect_render_time", "lut_process_time", "rdSkinBeautyTime", "face_adjust_time", "style_effect_time", "common_sticker_time", "gesture_sticker_time", "gift_sticker_time", "big_eye_intensity", "face_lifting_intensity", "whiten_intensity", "smooth_skin_intensity", "e_style_effect_intensity", "useFaceMask", "use240DenseModel", "facialFeatureReshape"}));
    /**
     * Supplies real and target auto fps; both are read only when the current value is above zero.
     */
    private AutoFpsStats autoFpsSource;
    /**
     * Starts null; when set, its stream stats are merged last into every stream event and its face
     * stats into "closeStop".
     */
    private FaceStats extraStats = null;
    /**
     * Capture fps rounded to one decimal, also pushed to the session by appendFpsStats.
     */
    private float captureFps;
    /**
     * Counts consecutive stream reports whose capture fps was exactly 0; any non-zero report sets
     * it back to 0. At "closeStart" a value above 5 adds camera_error_code -10004.
     */
    private AtomicInteger captureZeroFpsCount = new AtomicInteger(0);
    private CameraStateTracker cameraSession;
    /**
     * Refreshed from the listener on each tick and sent as camera_exposure_scale only when greater
     * than 0.
     */
    private float exposureScale = 0.0f;
    /**
     * Weak reference, so the reporter never keeps the listener alive; every read must handle a
     * cleared reference.
     */
    private WeakReference<CameraInfo> effectListenerRef;
    /**
     * Snapshot replaced on each tick when the listener is alive; read under statsLock in
     * reportStreamEvents.
     */
    private Map<String, Float> effectFloats;
    private Map<String, String> effectStrings;
    /**
     * Same consecutive-zero rule as the capture counter, applied to the encodeIn (type 4) fps.
     */
    private AtomicInteger encodeInZeroFpsCount = new AtomicInteger(0);
    /**
     * Starts true, and encodeOut (type 3) stats are collected only while this is false.
     */
    private AtomicBoolean encodeOutReady = new AtomicBoolean(true);
    /**
     * Merged into the stream float map after most keys are set, so an entry here replaces any
     * earlier key of the same name.
     */
    private Map<String, Float> extraFloats = new HashMap<>();
    /**
     * Both focus counters are bumped by reportActionResultEvent for action type 14, then sent and
     * zeroed by "closeStart".
     */
    private int failedFocusCount = 0;
    private int focusCount = 0;
    private float renderFps;
    /**
     * Sent as video_delay on every stream event; -1 unless something sets it.
     */
    private int videoDelay = -1;
    /**
     * Null when the report thread could not be created; every scheduling path checks it first, so
     * reporting then never starts.
     */
    private PddHandler reportHandler;
    /**
     * Tick period for stream events from the AB value; NumberParser falls back to 6000 when the
     * value does not parse.
     */
    private int reportInterval = NumberParser.parseInt(AbTestManager.getValue("camera_report_stream_interval", "6000"), 6000);
    /**
     * Starts true. It is read and written only under this object's monitor, which ties the
     * runnable's re-post to stopReporting.
     */
    private boolean reportStopped = true;
    private final HandlerThread reportThread;
    private float detectFps;
    /**
     * Sequence number of stream events, post-incremented per report and set back to 0 on each
     * "openStop", so the first report after an open carries 0.
     */
    private AtomicInteger streamIndex = new AtomicInteger(0);
    /**
     * Empty until the listener gives a path; while empty, a usable e_sticker_name effect string
     * fills camera_sticker_path instead.
     */
    private String stickerPath = "";
    /**
     * Guards the reads of effectStrings and effectFloats while the stream log is built.
     */
    private Object statsLock = new Object();
    /**
     * Read and cleared on each stream report, so on_draw_frame is 1 only if it was set since the
     * previous report.
     */
    private AtomicBoolean drawFrameFlag = new AtomicBoolean(false);
    /**
     * Holds elapsedRealtime from the moment reporting starts; stopReporting swaps it to 0 to
     * measure how long the loop ran, and a second stop then finds 0.
     */
    private AtomicLong lastStopTime = new AtomicLong(0L);
    /* Set when a running report is stopped after more than 2 seconds; selects the final fps stats. */
    private boolean stalled = false;
    /**
     * Running sums and sample count are filled only while recording is true and are divided at
     * "recordFinish".
     */
    private float cpuUsageSum = 0.0f;
    CapabilityImpl.DeviceProfile memorySum = new CapabilityImpl.DeviceProfile();
    private int sampleCount = 0;
    private boolean recording = false;
    private int pendingIndex = 0;
    private boolean memoryCacheEnabled = false;
    private boolean renderPaused = false;
    /**
     * Periodic task on the report thread: it copies the listener's current effect data (keeping
     * the previous snapshot if the listener is gone), sends one stream event, then schedules
     * itself again.
     */
    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            WeakReference<CameraInfo> reference = CameraReporter.this.effectListenerRef;
            CameraInfo info;
            if (reference != null) {
                info = reference.get();
            } else {
                info = null;
            }
            if (info != null) {
                CameraReporter.this.effectFloats = info.getEffectFloats();
                CameraReporter.this.effectStrings = info.getEffectStrings();
                CameraReporter.this.exposureScale = info.getExposureScale();
                CameraReporter.this.stickerPath = info.getStickerPath();
                CameraReporter.this.memoryCacheEnabled = info.isMemoryCacheEnabled();
                CameraReporter.this.renderPaused = info.isRenderPaused();
                CameraReporter.this.extraFloats = info.getExtraFloats();
            }
            CameraReporter.this.reportStreamEvents();
            // The re-post is checked under the same monitor that stopReporting uses to clear
            // callbacks and set reportStopped, so a tick already running when reporting stops
            // cannot post a new one.
            synchronized (CameraReporter.this) {
                if (CameraReporter.this.reportHandler != null && !CameraReporter.this.reportStopped) {
                    CameraReporter.this.reportHandler.postDelayed("CameraReporter_90469#runOnReportThread", CameraReporter.this.reportRunnable, CameraReporter.this.reportInterval);
                }
            }
        }
    };

    /**
     * Holds the values for reportChangeSizeEvent; width and height become the targetSize string
     * and the ints are sent as floats.
     */
    public static class ChangeSizeInfo {
        public int cameraId;
        public int cameraType;
        public int height;
        public int success;
        public int width;

        public ChangeSizeInfo(int width, int height, int cameraId, int cameraType, int success) {
            this.width = width;
            this.height = height;
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            this.success = success;
        }
    }

    /**
     * Describes one camera lifecycle node. The constructor used decides which fields carry real
     * values; the rest keep defaults such as -1 durations and 0 codes.
     */
    public static class NodeEvent {
        public String eventName;
        public String executor = "outter";
        /**
         * Merged only for the record events and "paphosInit". When set, both inner maps must be
         * non-null because they go straight into putAll.
         */
        public StringFloatMaps extraParams = null;
        public int unclosedCameraCount = 0;
        /**
         * -1 means not supplied; only "closeStart" sends it, as camera_used_duration.
         */
        public int usedDuration = -1;
        public float waitIndex = -1.0f;

        public NodeEvent(String eventName, String executor) {
            this.eventName = eventName;
            this.executor = executor;
        }

        public NodeEvent(String eventName, String executor, int usedDuration) {
            this.eventName = eventName;
            this.executor = executor;
            this.usedDuration = usedDuration;
        }

        /**
         * Success form: sets openSuccess to 1. Java runs the field initializers declared further
         * down before this body, so the earlier 0 default is overwritten, not the reverse.
         */
        public NodeEvent(String eventName, String executor, int openDuration, int totalOpenDuration, int retryCount, int unclosedCameraCount, float waitIndex) {
            this.eventName = eventName;
            this.executor = executor;
            this.openSuccess = 1;
            this.openDuration = openDuration;
            this.retryCount = retryCount;
            this.totalOpenDuration = totalOpenDuration;
            this.unclosedCameraCount = unclosedCameraCount;
            this.waitIndex = waitIndex;
        }

        /**
         * Failure form: records the error codes and sets openSuccess to 0; openDuration stays -1
         * and waitIndex stays -1.
         */
        public NodeEvent(String eventName, String executor, int errorCode, int errorSubCode, int totalOpenDuration, int retryCount, int unclosedCameraCount) {
            this.eventName = eventName;
            this.executor = executor;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
            this.openSuccess = 0;
            this.retryCount = retryCount;
            this.totalOpenDuration = totalOpenDuration;
            this.unclosedCameraCount = unclosedCameraCount;
        }

        public int totalOpenDuration = -1;
        public int errorCode = 0;
        public int errorSubCode = 0;
        public int openSuccess = 0;
        public int openDuration = -1;
        public int retryCount = 0;
        public int stateCode = -1;
        public int phaseCode = -1;
        public int sourceCode = -1;
    }

    /**
     * Extra string and float data that reportNodeEvent copies straight into a record event's maps.
     */
    public static class StringFloatMaps {
        public Map<String, String> stringParams;
        public Map<String, Float> floatParams;
    }

    /**
     * Creates the sub-biz report thread and binds a handler to its looper. If the thread is null,
     * the handler stays null and startReporting does nothing.
     */
    public CameraReporter(CameraStateTracker cameraStateTracker, AutoFpsStats autoFpsStats) {
        this.cameraSession = cameraStateTracker;
        this.autoFpsSource = autoFpsStats;
        this.reportThread = ThreadUtils2.createSubBizThread(SubThreadBiz.CameraReporter);
        if (this.reportThread != null) {
            this.reportHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, this.reportThread.getLooper()).build();
        } else {
            Logger2.info("CameraReporter_90469", "thread is null");
            this.reportHandler = null;
        }
    }

    /**
     * quitSafely lets messages that are already due run and then ends the looper; delayed ticks
     * that are not yet due are dropped.
     */
    public void disposeSafely() {
        Logger2.info("CameraReporter_90469", "disposeSafely");
        if (this.reportThread != null) {
            this.reportThread.quitSafely();
        }
    }

    /**
     * quit ends the looper at once and discards every pending message, including a scheduled tick.
     */
    public void dispose() {
        Logger2.info("CameraReporter_90469", "dispose");
        if (this.reportThread != null) {
            this.reportThread.quit();
        }
    }

    /**
     * Uses LinkedHashMap so logs list keys in insertion order. Without a session the defaults are
     * camera_type 0, capture_set_fps 0 and camera_front -1.
     */
    protected Map<String, Float> baseFloatParams() {
        LinkedHashMap<String, Float> params = new LinkedHashMap<>();
        CameraStateTracker session = this.cameraSession;
        SafeCollections.put((Map) params, "camera_type", (Object) Float.valueOf(session != null ? session.getCameraType() : 0.0f));
        SafeCollections.put((Map) params, "capture_set_fps", (Object) Float.valueOf(session != null ? session.getTargetFps() : 0.0f));
        SafeCollections.put((Map) params, "camera_front", (Object) Float.valueOf(session != null ? session.getCameraId() : -1));
        return params;
    }

    /**
     * Extends the base floats with auto fps (1 or 0) and ISO (-1 without a session), then the gray
     * flags, which replace any base key of the same name.
     */
    protected Map<String, Float> fullFloatParams() {
        Map<String, Float> params = baseFloatParams();
        CameraStateTracker session = this.cameraSession;
        SafeCollections.put(params, "is_auto_fps", Float.valueOf(session != null && session.isAutoFps() ? 1.0f : 0.0f));
        SafeCollections.put(params, "camera_iso", Float.valueOf(session != null ? session.getCameraIso() : -1.0f));
        params.putAll(effectFlagParams());
        return params;
    }

    /**
     * Maps each key in the gray config's item list to 1.0 when AbTestFlags has it enabled, else
     * 0.0; a null list gives an empty map.
     */
    protected Map<String, Float> effectFlagParams() {
        LinkedHashMap<String, Float> params = new LinkedHashMap<>();
        List<String> keys = CameraDynamicConfigManager.getInstance().getGrayConfig().getItems();
        if (keys != null) {
            Iterator it = SafeCollections.iterator(keys);
            while (it.hasNext()) {
                String key = (String) it.next();
                SafeCollections.put((Map) params, (Object) key, (Object) Float.valueOf(AbTestFlags.isAbTestEnabled(key) ? 1.0f : 0.0f));
            }
        }
        return params;
    }

    /**
     * Fills event_type, business_id and capture_set_size, using "default" when there is no session
     * or no preview size. Example: a 1280 by 720 preview gives "1280x720".
     */
    protected Map<String, String> baseStringParams(String eventType) {
        HashMap<String, String> params = new HashMap<>();
        SafeCollections.put((Map) params, "event_type", (Object) eventType);
        CameraStateTracker session = this.cameraSession;
        String defaultValue = "default";
        SafeCollections.put((Map) params, "business_id", session != null ? (Object) session.getBusinessId() : defaultValue);
        Size size;
        if (session != null) {
            size = session.getPreviewSize();
        } else {
            size = null;
        }
        SafeCollections.put((Map) params, "capture_set_size", size != null ? (Object) (size.getWidth() + "x" + size.getHeight()) : (Object) defaultValue);
        return params;
    }

    /**
     * Adds session_id ("" without a session), then merges FixedExpRecords.collect(), whose entries
     * replace any earlier key of the same name.
     */
    protected Map<String, String> sessionStringParams(String eventType) {
        Map<String, String> params = baseStringParams(eventType);
        CameraStateTracker session = this.cameraSession;
        SafeCollections.put(params, "session_id", session != null ? session.getSessionId() : "");
        params.putAll(FixedExpRecords.collect());
        return params;
    }

    /**
     * Clears pending callbacks so a restart never leaves two ticks queued. The first tick runs one
     * interval later, not at once. Recording the start time here is what lets stopReporting decide
     * on a final report.
     */
    private synchronized void startReporting() {
        if (this.reportHandler != null) {
            this.lastStopTime.set(SystemClock.elapsedRealtime());
            this.reportHandler.removeCallbacksAndMessages(null);
            this.reportHandler.postDelayed("CameraReporter_90469#runOnReportThread", this.reportRunnable, this.reportInterval);
            this.reportStopped = false;
            this.stalled = false;
        }
    }

    /**
     * Removes pending ticks. If the loop was running and ran over 2000 ms of elapsedRealtime, it
     * sends one final stream report. Example: start at 10000, stop at 13500, 3500 > 2000, so a
     * report is sent.
     */
    private synchronized void stopReporting() {
        if (this.reportHandler != null) {
            this.reportHandler.removeCallbacksAndMessages(null);
            if (!this.reportStopped) {
                long startTime = this.lastStopTime.getAndSet(0L);
                if (startTime > 0L && SystemClock.elapsedRealtime() - startTime > 2000L) {
                    this.stalled = true;
                    // Runs on the caller's thread while holding this object's monitor, so a
                    // concurrent tick's re-post check waits until the report is done.
                    reportStreamEvents();
                }
            }
            this.reportStopped = true;
        }
    }

    /**
     * Copies every stat from the collector into map, replacing same-named keys, and returns
     * matching "\nkey = value" log lines; a null collector gives an empty string.
     */
    private String appendStatFloats(Map<String, Float> map, FrameStatsCollector collector) {
        StringBuilder sb = new StringBuilder();
        if (collector != null) {
            Map<String, Float> stats = collector.collectStats();
            for (String key : stats.keySet()) {
                Float value = SafeCollections.getValue(stats, key);
                SafeCollections.put(map, key, value);
                sb.append("\n" + key + " = " + value);
            }
        }
        return sb.toString();
    }

    /**
     * Maps the type to a name (0 capture, 1 detect, 2 render, 3 encodeOut, 4 encodeIn, 5 pts,
     * others "") and writes that counter's average fps and bucket stats into map. It returns a log
     * fragment, which is just "name:" when the counter is null.
     */
    private String appendFpsStats(Map<String, Float> map, int type, FpsCounter fpsCounter) {
        String name;
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case 0:
                name = "capture";
                break;
            case 1:
                name = "detect";
                break;
            case 2:
                name = "render";
                break;
            case 3:
                name = "encodeOut";
                break;
            case 4:
                name = "encodeIn";
                break;
            case 5:
                name = "pts";
                break;
            default:
                name = "";
                break;
        }
        sb.append(name + ":");
        if (fpsCounter != null) {
            // When stalled is set, the counter's flushStats result is used for this final report;
            // otherwise getStats.
            HashMap<String, ArrayList<Float>> stats = this.stalled ? fpsCounter.flushStats() : fpsCounter.getStats();
            float fps;
            if (SafeCollections.getValue(stats, "fps") != null && SafeCollections.size((ArrayList) SafeCollections.getValue(stats, "fps")) > 0) {
                // The first element of the "fps" list is the average; a missing or empty list
                // gives 0.
                fps = NullUnboxGuard.unboxFloat((Float) SafeCollections.getAt((ArrayList) SafeCollections.getValue(stats, "fps"), 0));
            } else {
                fps = 0.0f;
            }
            // Rounded to one decimal only for the cached fields. Example: 29.96 gives
            // Math.round(299.6) = 300, then 300 / 10 = 30.0, while the map still gets 29.96.
            float round = Math.round(fps * 10.0f) / 10.0f;
            ArrayList counts;
            if (SafeCollections.getValue(stats, "counts") != null) {
                counts = (ArrayList) SafeCollections.getValue(stats, "counts");
            } else {
                counts = new ArrayList<>();
            }
            ArrayList durations;
            if (SafeCollections.getValue(stats, "durations") != null) {
                durations = (ArrayList) SafeCollections.getValue(stats, "durations");
            } else {
                durations = new ArrayList<>();
            }
            SafeCollections.put(map, name + "_avg_fps", Float.valueOf(fps));
            sb.append("fps = " + fps);
            sb.append(", counts = " + counts);
            sb.append(", durations = " + durations);
            ArrayList levels = new ArrayList<>(Arrays.asList(new String[]{"a", "b", "c", "d", "e"}));
            // Buckets are emitted only when counts and durations both have exactly 5 entries, as
            // keys such as capture_la_range_frame_count through capture_le_range_frame_duration.
            if (SafeCollections.size(counts) == 5 && SafeCollections.size(durations) == 5) {
                for (int i = 0; i < 5; i++) {
                    SafeCollections.put(map, name + "_l" + (String) SafeCollections.getAt(levels, i) + "_range_frame_count", (Float) SafeCollections.getAt(counts, i));
                    SafeCollections.put(map, name + "_l" + (String) SafeCollections.getAt(levels, i) + "_range_frame_duration", (Float) SafeCollections.getAt(durations, i));
                }
            }
            if (type == 0) {
                this.captureFps = round;
                CameraStateTracker session = this.cameraSession;
                if (session != null) {
                    session.setCaptureFps(round);
                }
                // Exact float comparison: only a true 0 average counts. Example: three zero
                // reports give 3, then one non-zero report gives 0.
                if (fps == 0.0f) {
                    this.captureZeroFpsCount.getAndIncrement();
                } else {
                    this.captureZeroFpsCount.set(0);
                }
                SafeCollections.put(map, "capture_zero_fps_count", Float.valueOf(this.captureZeroFpsCount.get()));
                sb.append(", capture_zero_fps_count = " + this.captureZeroFpsCount.get());
            } else if (type == 2) {
                this.renderFps = round;
            } else if (type == 1) {
                this.detectFps = round;
            } else if (type == 4) {
                if (fps == 0.0f) {
                    this.encodeInZeroFpsCount.getAndIncrement();
                } else {
                    this.encodeInZeroFpsCount.set(0);
                }
                SafeCollections.put(map, "encodeIn_zero_fps_count", Float.valueOf(this.encodeInZeroFpsCount.get()));
                sb.append(", encodeIn_zero_fps_count = " + this.encodeInZeroFpsCount.get());
            }
        }
        return sb.toString();
    }

    /**
     * Builds and sends one "stream" event from session strings, full floats, device load, memory
     * profile, session state, listener snapshot, fps counters and effect data. Later puts and
     * putAll calls replace earlier keys of the same name.
     */
    private void reportStreamEvents() {
        Map<String, String> sessionStringParams = sessionStringParams("stream");
        Map<String, Float> fullFloatParams = fullFloatParams();
        StringBuilder sb = new StringBuilder();
        CapabilityImpl.CapabilityInfo capabilities = CapabilityShell.getInstance().getCapabilities();
        // -1 marks missing capability info; the same -1 is also added to cpuUsageSum while
        // recording.
        SafeCollections.put(fullFloatParams, "cpu_usage", Float.valueOf(capabilities != null ? capabilities.cpuUsage : -1.0f));
        SafeCollections.put(fullFloatParams, "video_delay", Float.valueOf(this.videoDelay));
        CapabilityImpl.DeviceProfile profile = CapabilityShell.getInstance().getProfile();
        if (profile != null) {
            SafeCollections.put(fullFloatParams, "camera_javaHeap", Float.valueOf(profile.javaHeap));
            SafeCollections.put(fullFloatParams, "camera_nativeHeap", Float.valueOf(profile.nativeHeap));
            SafeCollections.put(fullFloatParams, "camera_code", Float.valueOf(profile.code));
            SafeCollections.put(fullFloatParams, "camera_stack", Float.valueOf(profile.stack));
            SafeCollections.put(fullFloatParams, "camera_graphics", Float.valueOf(profile.graphics));
            SafeCollections.put(fullFloatParams, "camera_privateOther", Float.valueOf(profile.privateOther));
            SafeCollections.put(fullFloatParams, "camera_system", Float.valueOf(profile.system));
            SafeCollections.put(fullFloatParams, "camera_totalPss", Float.valueOf(profile.totalPss));
            SafeCollections.put(fullFloatParams, "camera_totalMem", Float.valueOf(profile.totalMem));
        }
        // Accumulates one sample per stream report only while recording, for the averages sent at
        // "recordFinish".
        if (this.recording) {
            this.sampleCount++;
            this.cpuUsageSum += capabilities != null ? capabilities.cpuUsage : -1.0f;
            if (profile != null) {
                this.memorySum.javaHeap += profile.javaHeap;
                this.memorySum.nativeHeap += profile.nativeHeap;
                this.memorySum.code += profile.code;
                this.memorySum.stack += profile.stack;
                this.memorySum.graphics += profile.graphics;
                this.memorySum.privateOther += profile.privateOther;
                this.memorySum.system += profile.system;
                this.memorySum.totalPss += profile.totalPss;
                this.memorySum.totalMem += profile.totalMem;
            }
        }
        CameraStateTracker session = this.cameraSession;
        SafeCollections.put(sessionStringParams, "camera_mode", session != null ? session.getCameraMode() : "preview");
        Size size = null;
        // With no session, or when the session uses the alternate preview size, the secondary size
        // is used; otherwise the regular preview size. A missing size gives "".
        if (session == null || session.usesAlternatePreviewSize()) {
            if (session != null) {
                size = session.getSecondarySize();
            }
            SafeCollections.put(sessionStringParams, "preview_size", size != null ? size.getWidth() + "x" + size.getHeight() : "");
        } else {
            size = session.getPreviewSize();
            SafeCollections.put(sessionStringParams, "preview_size", size != null ? size.getWidth() + "x" + size.getHeight() : "");
        }
        SafeCollections.put(fullFloatParams, "camera_data_type", Float.valueOf(session != null ? session.getCameraDataType() : -1));
        // Post-increment, so the first report after "openStop" carries 0.
        SafeCollections.put(fullFloatParams, "stream_index", Float.valueOf(this.streamIndex.getAndIncrement()));
        SafeCollections.put(fullFloatParams, "fst_camera_frame", Float.valueOf(session != null && session.getFirstFrameTime() > 0L ? 1.0f : 0.0f));
        SafeCollections.put(fullFloatParams, "use_buffer_pool", Float.valueOf(session != null && session.isUseByteBufferPool() ? 1.0f : 0.0f));
        SafeCollections.put(fullFloatParams, "buffer_pool_free_buffer_size", Float.valueOf(session != null ? session.getByteBufferPoolSize() : 0));
        SafeCollections.put(fullFloatParams, "media_record_use_memroy_cache", Float.valueOf(this.memoryCacheEnabled ? 1.0f : 0.0f));
        SafeCollections.put(fullFloatParams, "render_paused", Float.valueOf(this.renderPaused ? 1.0f : 0.0f));
        // on_draw_frame is sent only when the render pipeline is enabled, but reading it still
        // clears the flag.
        if (session != null && session.isRenderPipelineEnabled()) {
            SafeCollections.put(fullFloatParams, "on_draw_frame", Float.valueOf(this.drawFrameFlag.getAndSet(false) ? 1.0f : 0.0f));
        }
        AutoFpsStats autoFpsStats = this.autoFpsSource;
        if (autoFpsStats != null && autoFpsStats.getCurrentFps() > 0) {
            SafeCollections.put(fullFloatParams, "camera_real_auto_fps", Float.valueOf(this.autoFpsSource.getCurrentFps()));
            SafeCollections.put(fullFloatParams, "camera_target_auto_fps", Float.valueOf(this.autoFpsSource.getTargetFps()));
        }
        float scale = this.exposureScale;
        if (scale > 0.0f) {
            SafeCollections.put(fullFloatParams, "camera_exposure_scale", Float.valueOf(scale));
        }
        if (!TextUtils.isEmpty(this.stickerPath)) {
            SafeCollections.put(sessionStringParams, "camera_sticker_path", this.stickerPath);
        }
        if (session != null) {
            String socName = session.getSocName();
            if (TextUtils.isEmpty(socName)) {
                SafeCollections.put(sessionStringParams, "soc_name", "none");
            } else {
                SafeCollections.put(sessionStringParams, "soc_name", socName);
            }
            // Lux figures are added only in record or live mode, and only when max, min and
            // average are all non-negative; the latest lux is sent without its own check.
            if (session.getCameraMode() == "record" || session.getCameraMode() == "live") {
                float maxLux = LightSensor.getMaxLux();
                float minLux = LightSensor.getMinLux();
                float avgLux = LightSensor.getAverageLux();
                float currentLux = LightSensor.getLatestLux();
                if (!(maxLux < 0.0f) && !(minLux < 0.0f) && !(avgLux < 0.0f)) {
                    SafeCollections.put(fullFloatParams, "camera_min_lux", Float.valueOf(minLux));
                    SafeCollections.put(fullFloatParams, "camera_max_lux", Float.valueOf(maxLux));
                    SafeCollections.put(fullFloatParams, "camera_avg_lux", Float.valueOf(avgLux));
                    SafeCollections.put(fullFloatParams, "camera_cur_lux", Float.valueOf(currentLux));
                }
            }
            SafeCollections.put(fullFloatParams, "is_black_pic", Float.valueOf(session.isBlackPicture() ? 1.0f : 0.0f));
            SafeCollections.put(fullFloatParams, "black_det_cost", Float.valueOf(session.getBlackDetectCost()));
            SafeCollections.put(fullFloatParams, "flash_mode", Float.valueOf(session.getFlashMode()));
            // The session's picture stats are merged after the black-picture keys and can replace
            // them.
            Map<String, Float> streamFloats = session.getPicStats();
            if (streamFloats != null) {
                fullFloatParams.putAll(streamFloats);
            }
        }
        Map<String, Float> extra = this.extraFloats;
        if (extra != null) {
            fullFloatParams.putAll(extra);
        }
        // The float lines are logged before the fps counters add their keys, so fps values appear
        // only in the lines appendFpsStats returns.
        sb.append("===== reportStreamEvents 90469 ====");
        for (Map.Entry<String, String> entry : sessionStringParams.entrySet()) {
            sb.append("\n[reportStreamEvents 90469]" + entry.getKey() + ":" + entry.getValue());
        }
        for (Map.Entry<String, Float> entry : fullFloatParams.entrySet()) {
            sb.append("\n[reportStreamEvents 90469]" + entry.getKey() + ":" + entry.getValue());
        }
        // Capture stats are always taken when a session exists; detect, render, encodeIn and pts,
        // plus light stats, need the render pipeline; encodeOut also needs encodeOutReady to be
        // false.
        if (this.cameraSession != null) {
            sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 0, this.cameraSession.getDetector0()));
            if (this.cameraSession.isRenderPipelineEnabled()) {
                sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 1, this.cameraSession.getDetector1()));
                sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 2, this.cameraSession.getDetector2()));
                sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 4, this.cameraSession.getDetector4()));
                sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 5, this.cameraSession.getDetector5()));
                if (!this.encodeOutReady.get()) {
                    sb.append("\n[reportStreamEvents 90469]" + appendFpsStats(fullFloatParams, 3, this.cameraSession.getDetector3()));
                }
                sb.append(appendStatFloats(fullFloatParams, this.cameraSession.getLightDetector()));
            }
        }
        synchronized (this.statsLock) {
            Map<String, String> strings = this.effectStrings;
            if (strings != null) {
                for (String key : strings.keySet()) {
                    String value = SafeCollections.getValue(this.effectStrings, key);
                    sb.append("\npddeffect_" + key + ":" + value);
                    // Fallback sticker path: used only when no path came from the listener and the
                    // name is non-empty and not "null" or "empty".
                    if (TextUtils.equals(key, "e_sticker_name") && TextUtils.isEmpty(this.stickerPath) && !TextUtils.isEmpty(value) && !TextUtils.equals(value, "null") && !TextUtils.equals(value, "empty")) {
                        SafeCollections.put(sessionStringParams, "camera_sticker_path", value);
                    }
                }
            }
            if (this.effectFloats != null) {
                Set<String> keys = new HashSet<>();
                keys.addAll(this.effectFloats.keySet());
                // Only whitelisted timing and intensity keys reach the log; the set is a copy, so
                // the listener's map is not changed.
                keys.retainAll(effectTimingKeys);
                for (String key : keys) {
                    sb.append("\npddeffect_" + key + ":" + SafeCollections.getValue(this.effectFloats, key));
                }
            }
        }
        FaceStats faceStats = this.extraStats;
        if (faceStats != null) {
            // Face stream stats are merged last, so their keys replace anything set earlier.
            fullFloatParams.putAll(faceStats.getStreamStats());
        }
        try {
            Logger2.info("CameraReporter_90469", sb.toString());
            // sendEvent already catches its own failures, so this try mainly guards building and
            // writing the log.
            sendEvent(90469L, sessionStringParams, fullFloatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Sends one lifecycle event. Start events get only base params, other events get session and
     * flag params, and the open, close, record and dispose events add their own fields.
     * "openStop", "closeStart" and "closeStop" also start or stop periodic stream reporting and
     * reset the fps counters.
     */
    public void reportNodeEvent(NodeEvent nodeEvent) {
        Map<String, Float> floatParams;
        Map<String, String> stringParams;
        HashMap<String, String> tags = new HashMap<>();
        // Start events carry no session_id, experiment records or gray flags, only the base
        // fields.
        if (nodeEvent.eventName == "openStart" || nodeEvent.eventName == "closeStart") {
            stringParams = baseStringParams(nodeEvent.eventName);
            floatParams = baseFloatParams();
        } else {
            stringParams = sessionStringParams(nodeEvent.eventName);
            floatParams = fullFloatParams();
        }
        SafeCollections.put(stringParams, "executor", nodeEvent.executor);
        CameraStateTracker session = this.cameraSession;
        if (nodeEvent.eventName == "openStop" || nodeEvent.eventName == "closeStop" || nodeEvent.eventName == "error") {
            SafeCollections.put(floatParams, "error_code", Float.valueOf(nodeEvent.errorCode));
            SafeCollections.put(floatParams, "error_sub_code", Float.valueOf(nodeEvent.errorSubCode));
            if (nodeEvent.eventName == "openStop") {
                // Tags are filled only for "openStop"; for every other event the tags map is sent
                // empty.
                SafeCollections.put((Map) tags, "error_code", (Object) String.valueOf(nodeEvent.errorCode));
                SafeCollections.put((Map) tags, "error_sub_code", (Object) String.valueOf(nodeEvent.errorSubCode));
                this.streamIndex.set(0);
                SafeCollections.put(floatParams, "preload_result", Float.valueOf(session != null ? session.getPreloadResult() : -1.0f));
                SafeCollections.put(floatParams, "open_duration", Float.valueOf(nodeEvent.openDuration));
                SafeCollections.put(floatParams, "total_open_duration", Float.valueOf(nodeEvent.totalOpenDuration));
                SafeCollections.put(floatParams, "open_camera_success", Float.valueOf(nodeEvent.openSuccess));
                SafeCollections.put(floatParams, "retry_count", Float.valueOf(nodeEvent.retryCount));
                SafeCollections.put(floatParams, "unclosed_camera_cnt", Float.valueOf(nodeEvent.unclosedCameraCount));
                // Counters are reset before the loop starts, so the first stream report covers
                // only frames after the open.
                resetStats();
                if (nodeEvent.openSuccess > 0) {
                    startReporting();
                }
            } else if (nodeEvent.eventName == "closeStop") {
                // The close values come from the fields named for open, so callers put close
                // figures in openDuration, totalOpenDuration and openSuccess.
                SafeCollections.put(floatParams, "close_duration", Float.valueOf(nodeEvent.openDuration));
                SafeCollections.put(floatParams, "total_close_duration", Float.valueOf(nodeEvent.totalOpenDuration));
                SafeCollections.put(floatParams, "close_camera_success", Float.valueOf(nodeEvent.openSuccess));
                FaceStats faceStats = this.extraStats;
                if (faceStats != null) {
                    floatParams.putAll(faceStats.getFaceStats());
                }
                // Stopping comes before resetStats, so any final stream report still sees this
                // session's counters before they are cleared.
                stopReporting();
                // camera_error_code -10005 is set when the render detector reports slow rendering;
                // resetStats below clears that detector.
                if (session != null && session.getDetector2().isSlowRenderDetected()) {
                    SafeCollections.put(floatParams, "camera_error_code", Float.valueOf(-10005.0f));
                }
                resetStats();
            }
        }
        if (nodeEvent.eventName == "closeStart") {
            SafeCollections.put(floatParams, "fst_camera_frame", Float.valueOf(session != null && session.getFirstFrameTime() > 0L ? 1.0f : 0.0f));
            SafeCollections.put(floatParams, "camera_used_duration", Float.valueOf(nodeEvent.usedDuration));
            SafeCollections.put(floatParams, "focus_count", Float.valueOf(this.focusCount));
            SafeCollections.put(floatParams, "failed_focus_count", Float.valueOf(this.failedFocusCount));
            // The focus counters are zeroed right after being sent, so each close covers only
            // focus actions since the previous close.
            this.focusCount = 0;
            this.failedFocusCount = 0;
            if (session != null && session.isRenderPipelineEnabled()) {
                SafeCollections.put(floatParams, "fst_render_frame", Float.valueOf(session.hasFirstRenderFrame() ? 1.0f : 0.0f));
                WeakReference<CameraInfo> weakReference = this.effectListenerRef;
                CameraInfo info = weakReference != null ? weakReference.get() : null;
                SafeCollections.put(floatParams, "no_effect_count", Float.valueOf(info != null ? info.getNoEffectCount() : 0));
            }
            Map<String, Float> monitorFloats;
            if (session != null) {
                monitorFloats = session.getExposureDetector().getErrorStats();
            } else {
                monitorFloats = null;
            }
            if (monitorFloats != null) {
                floatParams.putAll(monitorFloats);
            }
            // More than 5 means 6 or more consecutive stream reports with zero capture fps.
            if (this.captureZeroFpsCount.get() > 5) {
                SafeCollections.put(floatParams, "camera_error_code", Float.valueOf(-10004.0f));
            }
            WeakReference<CameraInfo> listenerRef = this.effectListenerRef;
            CameraInfo listener = listenerRef != null ? listenerRef.get() : null;
            if (listener != null) {
                floatParams.putAll(listener.getCloseParams());
            }
            // Any final stream report is sent here, before this "closeStart" event; a later
            // "closeStop" then finds reporting already stopped and sends no extra stream report.
            stopReporting();
        }
        // The caller's extra maps are merged first, so the soc_name and light stats added below
        // replace same-named keys from them.
        if ((nodeEvent.eventName == "recordStop" || nodeEvent.eventName == "recordFinish" || nodeEvent.eventName == "recordResult" || nodeEvent.eventName == "paphosInit" || nodeEvent.eventName == "recordEvent") && nodeEvent.extraParams != null) {
            stringParams.putAll(nodeEvent.extraParams.stringParams);
            floatParams.putAll(nodeEvent.extraParams.floatParams);
            if (session != null) {
                String socName = session.getSocName();
                if (TextUtils.isEmpty(socName)) {
                    SafeCollections.put(stringParams, "soc_name", "none");
                } else {
                    SafeCollections.put(stringParams, "soc_name", socName);
                }
                if (nodeEvent.eventName == "recordStop") {
                    floatParams.putAll(session.getLightStats());
                }
            }
        }
        if (nodeEvent.eventName == "recordFinish") {
            int count = this.sampleCount;
            // Averages divide the running sums by the sample count. Example: 3 samples with
            // cpuUsageSum 1.5 give 0.5; with no samples every average is -1.
            SafeCollections.put(floatParams, "avg_cpu_usage", Float.valueOf(count > 0 ? this.cpuUsageSum / count : -1.0f));
            SafeCollections.put(floatParams, "avg_camera_javaHeap", Float.valueOf(count > 0 ? this.memorySum.javaHeap / count : -1.0f));
            SafeCollections.put(floatParams, "avg_camera_nativeHeap", Float.valueOf(count > 0 ? this.memorySum.nativeHeap / count : -1.0f));
            SafeCollections.put(floatParams, "avg_camera_graphics", Float.valueOf(count > 0 ? this.memorySum.graphics / count : -1.0f));
            SafeCollections.put(floatParams, "avg_camera_totalPss", Float.valueOf(count > 0 ? this.memorySum.totalPss / count : -1.0f));
        }
        if (nodeEvent.eventName == "openStop" || nodeEvent.eventName == "closeStop" || nodeEvent.eventName == "disposeStop") {
            // -1 unless the success constructor or the caller set it.
            SafeCollections.put(floatParams, "wait_index", Float.valueOf(nodeEvent.waitIndex));
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder floatLog = new StringBuilder();
        sb.append("===== reportNodeEvents 90469 ====");
        String prefix = "[" + nodeEvent.eventName + "]";
        for (Map.Entry<String, String> entry : stringParams.entrySet()) {
            sb.append("\n" + prefix + entry.getKey() + ":" + entry.getValue());
        }
        for (Map.Entry<String, Float> entry : floatParams.entrySet()) {
            // For "recordStop", floats whose keys contain video_head, video_middle, video_tail or
            // video_whole are left out of the log but still sent.
            if (nodeEvent.eventName != "recordStop" || (!entry.getKey().contains("video_head") && !entry.getKey().contains("video_middle") && !entry.getKey().contains("video_tail") && !entry.getKey().contains("video_whole"))) {
                floatLog.append("\n" + prefix + entry.getKey() + ":" + entry.getValue());
            }
        }
        try {
            Logger2.info("CameraReporter_90469", sb.toString());
            Logger2.info("CameraReporter_90469", floatLog.toString());
            // Sent directly rather than through sendEvent because sendEvent carries no tags.
            EventTracker.getInstance().send(new CustomReportParams.Builder().groupId(90469L).tags(tags).stringData(stringParams).floatData(floatParams).build());
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Static and sessionless: reports the target size, for example "1920x1080", with camera id,
     * type and success as floats.
     */
    public static void reportChangeSizeEvent(ChangeSizeInfo changeSizeInfo) {
        HashMap<String, String> stringParams = new HashMap<>();
        SafeCollections.put((Map) stringParams, "targetSize", (Object) (changeSizeInfo.width + "x" + changeSizeInfo.height));
        SafeCollections.put((Map) stringParams, "event_type", "changeSize");
        HashMap<String, Float> floatParams = new HashMap<>();
        SafeCollections.put((Map) floatParams, "cameraId", (Object) Float.valueOf(changeSizeInfo.cameraId));
        SafeCollections.put((Map) floatParams, "cameraType", (Object) Float.valueOf(changeSizeInfo.cameraType));
        SafeCollections.put((Map) floatParams, "success", (Object) Float.valueOf(changeSizeInfo.success));
        try {
            Logger2.info("CameraReporter_90469", "reportChangeSizeEvents 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Adds brand, model and event_type to the caller's string map in place. A null float map makes
     * the log line throw inside the try, so the error is logged and no event is sent.
     */
    public static void reportBigSizeEvent(Map<String, String> stringParams, Map<String, Float> floatParams) {
        SafeCollections.put(stringParams, "brand", Build.BRAND);
        SafeCollections.put(stringParams, "model", Build.MODEL);
        SafeCollections.put(stringParams, "event_type", "bigSize");
        try {
            Logger2.info("CameraReporter_90469", "reportBigSizeEvents 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * The string map stays empty, so this event carries no event_type; the long cost is widened to
     * float.
     */
    public static void reportImageQualityEvent(int normalCount, int blackCount, int blurCount, long cost) {
        HashMap<String, String> stringParams = new HashMap<>();
        HashMap<String, Float> floatParams = new HashMap<>();
        SafeCollections.put((Map) floatParams, "normal_count", (Object) Float.valueOf(normalCount));
        SafeCollections.put((Map) floatParams, "blur_count", (Object) Float.valueOf(blurCount));
        SafeCollections.put((Map) floatParams, "black_count", (Object) Float.valueOf(blackCount));
        SafeCollections.put((Map) floatParams, "image_quality_cost", (Object) Float.valueOf(cost));
        try {
            Logger2.info("CameraReporter_90469", "reportImageQualityEvents 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Null maps are replaced with empty ones; a non-null string map from the caller gets
     * event_type written into it.
     */
    public static void reportAbnormalCaptureEvent(Map<String, String> stringParams, Map<String, Float> floatParams) {
        if (stringParams == null) {
            stringParams = new HashMap<>();
        }
        SafeCollections.put(stringParams, "event_type", "abnormalCapture");
        if (floatParams == null) {
            floatParams = new HashMap<>();
        }
        try {
            Logger2.info("CameraReporter_90469", "reportAbnormalCaptureEvent 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * The only static report that forwards caller tags; event_type is written into the caller's
     * string map.
     */
    public static void reportCloseMonitorEvent(Map<String, String> tags, Map<String, String> stringParams, Map<String, Float> floatParams) {
        SafeCollections.put(stringParams, "event_type", "closeMonitor");
        try {
            Logger2.info("CameraReporter_90469", "CloseMonitorEvents, stringMap: " + stringParams + " ,floatMap: " + floatParams);
            CustomReportParams params = new CustomReportParams.Builder().groupId(90469L).tags(tags).stringData(stringParams).floatData(floatParams).build();
            EventTracker.getInstance().send(params);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Does nothing for a null map. Each time entry becomes a float, -1 when its value is null, and
     * long-to-float widening can round values above 2^24. Entries replace same-named keys such as
     * preload_result.
     */
    public void reportFstFrameEvent(Map<String, Long> frameTimes) {
        if (frameTimes != null) {
            Map<String, String> sessionStringParams = sessionStringParams("fstFrame");
            Map<String, Float> fullFloatParams = fullFloatParams();
            CameraStateTracker session = this.cameraSession;
            SafeCollections.put(fullFloatParams, "preload_result", Float.valueOf(session != null ? session.getPreloadResult() : -1.0f));
            SafeCollections.put(fullFloatParams, "use_buffer_pool", Float.valueOf(session != null && session.isUseByteBufferPool() ? 1.0f : 0.0f));
            for (String key : frameTimes.keySet()) {
                SafeCollections.put(fullFloatParams, key, Float.valueOf(SafeCollections.getValue(frameTimes, key) != null ? NullUnboxGuard.unboxLong(SafeCollections.getValue(frameTimes, key)) : -1L));
            }
            StringBuilder sb = new StringBuilder();
            sb.append("===== reportFstFrameEvent 90469 ====");
            for (Map.Entry<String, Float> entry : fullFloatParams.entrySet()) {
                sb.append("\n[reportFstFrameEvent 90469]" + entry.getKey() + ":" + entry.getValue());
            }
            try {
                Logger2.info("CameraReporter_90469", sb.toString());
                sendEvent(90469L, sessionStringParams, fullFloatParams);
            } catch (Throwable e) {
                Logger2.logThrowable("CameraReporter_90469", e);
            }
        }
    }

    /**
     * Every type-14 action counts toward the focus counters, but an event is sent only for a
     * non-zero result. Example: type 14 with result 0 bumps focusCount and sends nothing.
     */
    public void reportActionResultEvent(int actionType, int actionResult) {
        if (actionType == 14) {
            this.focusCount++;
            if (actionResult != 0) {
                this.failedFocusCount++;
            }
        }
        if (actionResult != 0) {
            Map<String, String> sessionStringParams = sessionStringParams("actionResult");
            Map<String, Float> fullFloatParams = fullFloatParams();
            SafeCollections.put(fullFloatParams, "action_type", Float.valueOf(actionType));
            SafeCollections.put(fullFloatParams, "action_result", Float.valueOf(actionResult));
            // Always 0 here, because this branch runs only for non-zero results.
            SafeCollections.put(fullFloatParams, "action_success", Float.valueOf(actionResult == 0 ? 1.0f : 0.0f));
            try {
                Logger2.info("CameraReporter_90469", "reportActionResultEvent 90469, stringMap: " + sessionStringParams + " ,floatMap: " + fullFloatParams);
                sendEvent(90469L, sessionStringParams, fullFloatParams);
            } catch (Throwable e) {
                Logger2.logThrowable("CameraReporter_90469", e);
            }
        }
    }

    /**
     * A null business id is sent as "default"; preload_result is 1 or 0.
     */
    public static void reportPreloadEvent(boolean success, String businessId) {
        HashMap<String, String> stringParams = new HashMap<>();
        SafeCollections.put((Map) stringParams, "event_type", "preload");
        SafeCollections.put((Map) stringParams, "business_id", businessId == null ? "default" : (Object) businessId);
        HashMap<String, Float> floatParams = new HashMap<>();
        SafeCollections.put((Map) floatParams, "preload_result", (Object) Float.valueOf(success ? 1.0f : 0.0f));
        try {
            Logger2.info("CameraReporter_90469", "report_preload_event 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Same shape as reportUnfinishedOperationEvent except for event_type; null id and operation
     * name become "default".
     */
    public static void reportOperationFailEvent(String businessId, String operationName, float cameraState) {
        HashMap<String, String> stringParams = new HashMap<>();
        SafeCollections.put((Map) stringParams, "event_type", "operationFail");
        SafeCollections.put((Map) stringParams, "business_id", businessId == null ? "default" : (Object) businessId);
        SafeCollections.put((Map) stringParams, "operation_name", operationName == null ? "default" : (Object) operationName);
        HashMap<String, Float> floatParams = new HashMap<>();
        SafeCollections.put((Map) floatParams, "camera_state", (Object) Float.valueOf(cameraState));
        try {
            Logger2.info("CameraReporter_90469", "report_operation_fail_event 90469, stringMap: " + stringParams + " ,floatMap: " + floatParams);
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    public static void reportUnfinishedOperationEvent(String businessId, String operationName, float cameraState) {
        HashMap<String, String> stringParams = new HashMap<>();
        SafeCollections.put((Map) stringParams, "event_type", "operationUnfinished");
        SafeCollections.put((Map) stringParams, "business_id", businessId == null ? "default" : (Object) businessId);
        SafeCollections.put((Map) stringParams, "operation_name", operationName == null ? "default" : (Object) operationName);
        HashMap<String, Float> floatParams = new HashMap<>();
        SafeCollections.put((Map) floatParams, "camera_state", (Object) Float.valueOf(cameraState));
        try {
            Logger2.info("CameraReporter_90469", "report_unfinished_operation_event 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * A null business id is sent as "NULL", not "default", and the float map is empty.
     */
    public static void reportIllegalBizEvent(String businessId) {
        HashMap<String, String> stringParams = new HashMap<>();
        SafeCollections.put((Map) stringParams, "event_type", "illegalBiz");
        SafeCollections.put((Map) stringParams, "business_id", businessId == null ? "NULL" : (Object) businessId);
        HashMap<String, Float> floatParams = new HashMap<>();
        try {
            Logger2.info("CameraReporter_90469", "report_illegal_biz_event 90469, stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Sends session params plus still_in_usage as 1 or 0.
     */
    public void reportCameraSafety(boolean stillInUsage) {
        Map<String, String> sessionStringParams = sessionStringParams("cameraSafety");
        Map<String, Float> fullFloatParams = fullFloatParams();
        SafeCollections.put(fullFloatParams, "still_in_usage", Float.valueOf(stillInUsage ? 1.0f : 0.0f));
        try {
            Logger2.info("CameraReporter_90469", "report_camera_safety 90469, stringMap: " + sessionStringParams.toString() + " ,floatMap: " + fullFloatParams.toString());
            sendEvent(90469L, sessionStringParams, fullFloatParams);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }

    /**
     * Resets all six fps counters and the light detector and zeroes the cached fps. The zero-fps
     * counters are not touched, so they carry over until a non-zero report.
     */
    private void resetStats() {
        CameraStateTracker session = this.cameraSession;
        if (session != null) {
            session.getDetector2().reset();
            this.cameraSession.getDetector1().reset();
            this.cameraSession.getDetector0().reset();
            this.cameraSession.getDetector4().reset();
            this.cameraSession.getDetector3().reset();
            this.cameraSession.getDetector5().reset();
            this.cameraSession.getLightDetector().resetStats();
        }
        this.captureFps = 0.0f;
        this.renderFps = 0.0f;
        this.detectFps = 0.0f;
    }

    /**
     * Common tagless send path; any Throwable from building or sending is logged and swallowed, so
     * callers never see a failure.
     */
    public static void sendEvent(long groupId, Map<String, String> stringParams, Map<String, Float> floatParams) {
        try {
            CustomReportParams params = new CustomReportParams.Builder().groupId(groupId).stringData(stringParams).floatData(floatParams).build();
            EventTracker.getInstance().send(params);
        } catch (Throwable e) {
            Logger2.logThrowable("CameraReporter_90469", e);
        }
    }
}
