/*
 * Tracks camera runtime errors and capture stalls, and reports them as a map of float counts.
 * start() arms the analyzer. The disconnect, error and OOM callbacks record the latest error
 * reason and its time. Each check() compares the current time with the previous check and counts a
 * no-capture event when the gap is too long, blaming it on a recent error reason or on "auto".
 * Per-key counts live in errorCounts behind lock, while plain long counters feed the totals.
 * getErrorStats flushes pending state before copying, and reset() returns everything to the
 * unstarted state.
 */
package com.valdanor.pdd_av_foundation.androidcamera.error;

import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class RunningErrorAnalyzer {
    private long startTime;
    private long lastCheckTime;
    private long lastErrorTime = 0;
    private String tag = "RunningErrorAnalyzer" + SafeCollections.hashCodeOf(this);
    /**
     * Gap in milliseconds between successive checks beyond which a no-capture event is counted.
     */
    private static int timeoutMs = 2000;
    /**
     * An error explains a stall only if it happened later than this many milliseconds before the
     * previous check.
     */
    private static int graceMs = 1000;
    private long errorCount;

    private String lastErrorReason = "";
    /**
     * Reason left over from the previous check interval, so an error just before one check can
     * still explain a stall detected at the next.
     */
    private String carriedErrorReason = "";

    private long paramFailCount;
    private long noCaptureCount;
    private long oomOccurCount;
    private long oomFrameCount;
    private Map<String, Float> errorCounts = new HashMap<>();
    /**
     * Guards errorCounts only; the long counters and reason fields are written without it.
     */
    private Object lock = new Object();

    public static class ErrorKey {
        public static String noCaptureKey = "no_capture";
        public static String camera2DisconnectKey = "camera_2_disconnect";
        public static String camera2OnErrorKey = "camera_2_onerror";
    }

    public static class ErrorSource {
        public static String autoReason = "auto";
        public static String disconnectReason = "disconnect";
        public static String onErrorReason = "onerror";
        public static String oomReason = "oom";
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void check() {
        flushPendingError();
    }

    public void onCameraDisconnect() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastErrorReason = ErrorSource.disconnectReason;
        recordError(ErrorKey.camera2DisconnectKey);
        errorCount++;
    }

    public void onCameraError() {
        lastErrorTime = SystemClock.elapsedRealtime();
        lastErrorReason = ErrorSource.onErrorReason;
        recordError(ErrorKey.camera2OnErrorKey);
        errorCount++;
    }

    public void onOomFrame() {
        lastErrorTime = SystemClock.elapsedRealtime();
        // Counts an OOM occurrence only when the reason switches to oom, so a run of OOM frames
        // within one check interval adds one occurrence while each frame adds to oomFrameCount.
        if (lastErrorReason != ErrorSource.oomReason) {
            oomOccurCount++;
            lastErrorReason = ErrorSource.oomReason;
        }
        oomFrameCount++;
    }

    /**
     * Adds one to the float count for key, starting new keys at 1; held under lock because
     * getErrorStats and reset use the same map.
     */
    private void recordError(String key) {
        synchronized (lock) {
            if (errorCounts.containsKey(key)) {
                float old = SafeCollections.get(errorCounts, key) != null ? NullUnboxGuard.toFloat(SafeCollections.get(errorCounts, key)) : 0.0f;
                SafeCollections.put(errorCounts, key, old + 1.0f);
            } else
                SafeCollections.put(errorCounts, key, 1.0f);
        }
    }

    // Counts a no-capture event when the gap since the last check exceeds the timeout,
    // attributing it to a recent error reason if one was recorded shortly before.
    private void flushPendingError() {
       // Nothing is measured until start() has set a start time.
       if (startTime == 0) {
            return;
        }
        long currentNs = SystemClock.elapsedRealtime();
        // The first check measures from the start time rather than from zero.
        if (lastCheckTime == 0)
            lastCheckTime = startTime;
        // Times are milliseconds from elapsedRealtime; with lastCheckTime 10000 and now 12500, the
        // 2500 ms gap exceeds 2000, so a stall is counted.
        if (currentNs - lastCheckTime > timeoutMs) {
            String reason = SafeCollections.safeEquals(lastErrorReason, "") ? carriedErrorReason : lastErrorReason;
            // With lastCheckTime 10000, a disconnect at 9500 is later than 9000 and gives
            // no_capture_by_disconnect; an error at 8000, or an empty reason, gives
            // no_capture_by_auto.
            if (lastErrorTime > lastCheckTime  - graceMs
                    && !SafeCollections.safeEquals(reason, "")) {
                recordError(ErrorKey.noCaptureKey + "_by_" + reason);
            } else {
                recordError(ErrorKey.noCaptureKey + "_by_" + ErrorSource.autoReason);
            }
            noCaptureCount++;
            // Consumes the reason so it is not carried into the next interval.
            lastErrorReason = "";
        }
        lastCheckTime = currentNs;
        // Carries this interval's reason one check forward, then starts the next interval empty.
        carriedErrorReason = lastErrorReason;
        lastErrorReason = "";
    }

    public Map<String, Float> getErrorStats() {
        if (startTime == 0) {
            return null;
        }
        // Flushes first so that a stall running up to now is counted before the copy.
        flushPendingError();

        // Builds a fresh map, so callers cannot change the live counts; each total is added only
        // when it is above zero.
        Map<String, Float> result = new HashMap<>();
        synchronized (lock) {
            if (!errorCounts.isEmpty()) {
                for (String key : errorCounts.keySet()) {
                    SafeCollections.put((Map) result, (Object) key, (Object) Float.valueOf(SafeCollections.get(errorCounts, key) != null ? NullUnboxGuard.toFloat(SafeCollections.get(errorCounts, key)) : 0.0f));
                }
            }

            if (errorCount > 0) {
                SafeCollections.put((Map) result, "total_error_cnt", (Object) Float.valueOf(errorCount));
            }
            if (paramFailCount > 0) {
                SafeCollections.put((Map) result, "total_param_fail_cnt", (Object) Float.valueOf(paramFailCount));
            }
            if (noCaptureCount > 0) {
                SafeCollections.put((Map) result, "total_no_capture_cnt", (Object) Float.valueOf(noCaptureCount));
            }
            if (oomOccurCount > 0) {
                SafeCollections.put((Map) result, "total_oom_occur_cnt", (Object) Float.valueOf(oomOccurCount));
            }
            if (oomFrameCount > 0) {
                SafeCollections.put((Map) result, "total_oom_frame_cnt", (Object) Float.valueOf(oomFrameCount));
            }
            return result;
        }
    }

    /**
     * With startTime back at 0, check() does nothing and getErrorStats returns null until start()
     * runs again.
     */
    public void reset() {
        startTime = 0;
        lastCheckTime = 0;
        lastErrorTime = 0;

        lastErrorReason = "";
        carriedErrorReason = "";
        errorCount = 0;
        paramFailCount = 0;
        noCaptureCount = 0;
        oomOccurCount = 0;
        oomFrameCount = 0;
        synchronized (lock) {
            errorCounts.clear();
        }
    }
}
