/*
 * Collects fields for one custom report, keyed by report id, and sends them to EventTracker.
 * Values go into four typed maps that send passes as tags, float fields, long fields and extras.
 * The static report method checks whether the id should be reported at all and, only if so, gives
 * the callback a fresh builder on a shared handler thread. shouldSample offers random sampling for
 * the caller.
 */
package com.valdanor.pinduoduo.report;

import cc.suitalk.ipcinvoker.i_2;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ReportBuilder {
    private static final SecureRandom random = new SecureRandom();
    /**
     * The four maps map to the report parts in send: strings are tags, texts are extras, and longs
     * and floats are numeric fields.
     */
    private final Map<String, String> strings = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, Long> longs = new HashMap<>();
    private final Map<String, Float> floats = new HashMap<>();
    private final long reportId;

    private ReportBuilder(long reportId) {
        this.reportId = reportId;
    }

    public static ReportBuilder create(long reportId) {
        return new ReportBuilder(reportId);
    }

    /**
     * When i_2.e() is true the check itself is posted to the handler; otherwise it runs on the
     * calling thread. Either way the callback runs through a handler post.
     */
    public static void report(final long reportId, final ReportCallback callback) {
        if (callback == null) {
            return;
        }
        final PddHandler handler = HandlerBuilder.shareHandler(ThreadBiz.BS);
        Runnable doReport = () -> postReport(reportId, handler, callback);

        if (i_2.e()) {
            handler.post("IPCInvoker#report", doReport);
        } else {
            doReport.run();
        }
    }

    private static void postReport(long reportId, PddHandler handler, final ReportCallback callback) {
        // Returning here means the callback is never called for an id that should not be reported.
        if (!EventTracker.getInstance().shouldReport(ReportType.CUSTOM_REPORT, reportId)) {
            return;
        }

        handler.post("IPCInvoker#report", () -> notifyCallback(callback, reportId));
    }

    private static void notifyCallback(final ReportCallback callback, long reportId) {
        // Each callback gets a new, empty builder for the same id; nothing is sent unless the
        // callback calls send.
        callback.onAsyncReport(new ReportBuilder(reportId));

    }

    public static boolean shouldSample(int sampleRate) {
        // Returns true about once in sampleRate calls, for example once in 100 for 100. sampleRate
        // must be positive, since nextInt throws IllegalArgumentException otherwise.
        return random.nextInt(sampleRate) == 0;
    }

    public ReportBuilder putString(String key, String value) {
        SafeCollections.put(strings, key, value);
        return this;
    }

    public ReportBuilder putText(String key, String value) {
        SafeCollections.put(texts, key, value);
        return this;
    }

    public ReportBuilder putLong(String key, long value) {
        SafeCollections.put(longs, key, value);
        return this;
    }

    /**
     * Sorts by runtime type: Double 2.5 goes to floats as 2.5f, Integer 7 to longs as 7, Boolean
     * true to longs as 1, and anything else to texts as its string form. A null key or value is
     * dropped.
     */
    public ReportBuilder put(String key, Object o) {
        if (key == null || o == null) {
            return this;
        }
        if (o instanceof Float || o instanceof Double) {
            SafeCollections.put(floats, key, ((Number) o).floatValue());
        } else if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            SafeCollections.put(longs, key, ((Number) o).longValue());
        } else if (o instanceof Boolean) {
            SafeCollections.put(longs, key, NullUnboxGuard.unboxBoolean((Boolean) o) ? 1L : 0L);
        } else {
            SafeCollections.put(texts, key, String.valueOf(o));
        }
        return this;
    }

    /**
     * Goes through put for each entry, so null keys and values are skipped and each value is
     * sorted by its type.
     */
    public ReportBuilder putAll(Map<String, Object> map) {
        if (map != null && SafeCollections.size(map) > 0) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public ReportBuilder putAllStrings(Map<String, String> map) {
        if (map != null && SafeCollections.size(map) > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                putString(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public void send() {
        EventTracker.getInstance().report(new CustomReportParams.Builder().setTags(strings).setFloatFields(floats)
                .setLongFields(longs).setExtras(texts).setId(reportId).markSampled().build());
    }


    public interface ReportCallback {

        void onAsyncReport(ReportBuilder builder);

    }
}
