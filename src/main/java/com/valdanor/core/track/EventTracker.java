package com.valdanor.core.track;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.core.report.ReportRegistry;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.BaseReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.report.params.ResourceReportParams;
import com.valdanor.core.track.api.ErrorBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The reporting facade. Reports go to the dispatcher of the provider registered on
 * ReportRegistry; while none is registered they are dropped and every sampling question is
 * answered no. The many accessor and method names callers use all lead here.
 */
public class EventTracker {
    private static final String TAG = "PddReport.EventTracker";

    private static final EventTracker INSTANCE = new EventTracker();

    private final Random random = new Random();

    protected EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public static EventTracker get() {
        return INSTANCE;
    }

    public static EventTracker instance() {
        return INSTANCE;
    }

    public static EventTracker getReporter() {
        return INSTANCE;
    }

    public static EventTracker getErrorReporter() {
        return INSTANCE;
    }

    public static EventTracker customReporter() {
        return INSTANCE;
    }

    public static EventTracker errorReporter() {
        return INSTANCE;
    }

    public static EventTracker getPmmReporter() {
        return INSTANCE;
    }

    public static EventTracker getCmtReporter() {
        return INSTANCE;
    }

    public static ErrorBuilder event() {
        return new ErrorBuilder();
    }

    public static ErrorBuilder newEvent() {
        return new ErrorBuilder();
    }

    public static ErrorBuilder newErrorEvent() {
        return new ErrorBuilder();
    }

    public static ErrorBuilder errorTracker() {
        return new ErrorBuilder();
    }

    public static ErrorBuilder create() {
        return new ErrorBuilder();
    }

    public static ErrorBuilder builder() {
        return new ErrorBuilder();
    }

    public ErrorBuilder module(int module) {
        return new ErrorBuilder().module(module);
    }

    public ErrorBuilder context(Context context) {
        return new ErrorBuilder().context(context);
    }

    public void report(BaseReportParams params) {
        ReportDispatcher dispatcher = ReportRegistry.getDispatcher();
        if (params == null || dispatcher == null) {
            Logger.d(TAG, "report dropped, no dispatcher: %s", params);
            return;
        }
        if (params instanceof ApiReportParams) {
            dispatcher.visitApiReport((ApiReportParams) params);
        } else if (params instanceof ErrorReportParams) {
            dispatcher.visitErrorReport((ErrorReportParams) params);
        } else if (params instanceof CustomReportParams) {
            dispatcher.visitCustomReport((CustomReportParams) params);
        } else if (params instanceof ResourceReportParams) {
            dispatcher.visitResourceReport((ResourceReportParams) params);
        }
    }

    public void track(BaseReportParams params) {
        report(params);
    }

    public void send(BaseReportParams params) {
        report(params);
    }

    public void trackApi(BaseReportParams params) {
        report(params);
    }

    public void reportApi(BaseReportParams params) {
        report(params);
    }

    public void trackError(BaseReportParams params) {
        report(params);
    }

    public void reportError(BaseReportParams params) {
        report(params);
    }

    public void reportCustom(BaseReportParams params) {
        report(params);
    }

    public void customReport(BaseReportParams params) {
        report(params);
    }

    public void reportResource(BaseReportParams params) {
        report(params);
    }

    public void report(long id, Map<String, String> tags) {
        report(id, tags, null, null);
    }

    public void reportTags(long id, Map<String, String> tags) {
        report(id, tags, null, null);
    }

    public void track(long id, Map<String, String> tags) {
        report(id, tags, null, null);
    }

    public void report(long id, Map<String, String> tags, Map<String, ? extends Number> values) {
        report(id, tags, null, values);
    }

    public void reportCustom(long id, Map<String, String> tags, Map<String, String> extras,
                             Map<String, ? extends Number> values) {
        report(id, tags, extras, values);
    }

    /**
     * A custom report: integral values go to the long fields, the others to the float fields.
     */
    public void report(long id, Map<String, String> tags, Map<String, String> extras,
                       Map<String, ? extends Number> values) {
        Map<String, Long> longs = new HashMap<>();
        Map<String, Float> floats = new HashMap<>();
        if (values != null) {
            for (Map.Entry<String, ? extends Number> entry : values.entrySet()) {
                Number value = entry.getValue();
                if (value instanceof Float || value instanceof Double) {
                    floats.put(entry.getKey(), value.floatValue());
                } else if (value != null) {
                    longs.put(entry.getKey(), value.longValue());
                }
            }
        }
        report(new CustomReportParams.Builder().setId(id).setTags(tags).setExtras(extras)
                .setLongFields(longs).setFloatFields(floats).build());
    }

    public boolean shouldReport(ReportType type, String id) {
        ReportDispatcher dispatcher = ReportRegistry.getDispatcher();
        return dispatcher != null && dispatcher.shouldReport(type, id);
    }

    public boolean shouldReport(ReportType type, long id) {
        return shouldReport(type, String.valueOf(id));
    }

    public boolean isReportEnabled(ReportType type, String id) {
        return shouldReport(type, id);
    }

    /**
     * A draw against rate out of 10000; no hit while no dispatcher is registered.
     */
    public boolean isHitSampling(ReportType type, int rate) {
        if (type == null || ReportRegistry.getDispatcher() == null || rate <= 0) {
            return false;
        }
        return rate >= 10000 || random.nextInt(10000) < rate;
    }
}
