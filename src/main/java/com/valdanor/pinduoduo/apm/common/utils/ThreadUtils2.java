package com.valdanor.pinduoduo.apm.common.utils;

import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Debug tracing for the lag tools: named traces with events, and debug notices, all written to
 * the APM log.
 */
public class ThreadUtils2 {
    private static final String TAG = "Papm.Trace";
    private static final AtomicLong NEXT_TRACE_ID = new AtomicLong(1);

    public interface TraceCallback {
        void onTraceStarted(long traceId);
    }

    /**
     * Opens a trace and hands its id to the callback.
     */
    public static void startTrace(String name, TraceCallback callback) {
        long traceId = NEXT_TRACE_ID.getAndIncrement();
        ApmLogger.debug(TAG, "start trace " + traceId + " " + name);
        if (callback != null) {
            callback.onTraceStarted(traceId);
        }
    }

    public static void traceEvent(long traceId, String event) {
        ApmLogger.debug(TAG, "trace " + traceId + ": " + event);
    }

    public static void showDebugInfo(String title, Map<?, ?> info, String category) {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(category).append("] ").append(title);
        if (info != null) {
            for (Map.Entry<?, ?> entry : info.entrySet()) {
                builder.append('\n').append(entry.getKey()).append(entry.getValue());
            }
        }
        ApmLogger.debug(TAG, builder.toString());
    }
}
