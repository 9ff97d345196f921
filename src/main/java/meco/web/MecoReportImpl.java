/*
 * Translates Meco kernel metrics into host EventTracker reports. Each report method first maps the
 * kernel's metric id through the optional IndexResolver, logs the call, and builds a
 * CustomReportParams with the resolved id as group id. The key-value variants add the configured
 * extra tags to the string data, and the PMM variant also tags foreground and user-start state.
 * Static-resource metrics are only logged.
 */
package meco.web;

import java.util.HashMap;
import java.util.Map;

import com.melvetor.android.common.build.ProcessState;
import com.android.meco.base.report.Reporter;
import com.android.meco.base.utils.LogUtils;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.lifecycle.LifecycleManager;

import meco.logger.MLog;

class MecoReportImpl implements Reporter {
    /**
     * Appended to the string data of every KV and PMM report. They must be non-null there because
     * putAll is called on them, and on duplicate keys they overwrite the caller's values.
     */
    private final Map<String, String> extraTags;
    /**
     * When null, ids are reported unchanged.
     */
    private final MecoConfig.IndexResolver idMapper;

    public MecoReportImpl(Map<String, String> extraTags, MecoConfig.IndexResolver idMapper) {
        this.extraTags = extraTags;
        this.idMapper = idMapper;
    }

    @Override
    public void report(int id, int value) {
        if (idMapper != null) {
            id = idMapper.resolveIndex(id);
        }
        MLog.i("MecoReport", "report: id %d, value %d", id, value);

        Map<String, String> reportTags = new HashMap<>();
        // The value is sent as the metricId tag text; for example, report(7, 3) with no resolver
        // produces group 7 with tag metricId=3.
        reportTags.put("metricId", String.valueOf(value));

        CustomReportParams reportParams = new CustomReportParams.Builder()
                .groupId(id)
                .tags(reportTags)
                .build();

        EventTracker.getInstance().report(reportParams);
    }

    @Override
    public void reportDaily(int id, int value) {
        if (idMapper != null) {
            id = idMapper.resolveIndex(id);
        }
        MLog.i("MecoReport", "reportDaily: id %d, value %d", id, value);

        // Built exactly like report; nothing in this method limits it to once a day.
        Map<String, String> reportTags = new HashMap<>();
        reportTags.put("metricId", String.valueOf(value));

        CustomReportParams reportParams = new CustomReportParams.Builder()
                .groupId(id)
                .tags(reportTags)
                .build();

        EventTracker.getInstance().report(reportParams);
    }

    @Override
    public void reportKV(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue) {
        if (idMapper != null) {
            id = idMapper.resolveIndex(id);
        }
        MLog.i("MecoReport", "reportKV: id %d, tagValue: %s, strValue: %s, longValue: %s", id, LogUtils.toLogString(tagValue), LogUtils.toLogString(stringValue), LogUtils.toLogString(longValue));
        // The caller's string map is copied, so adding extra tags leaves it unchanged; a null map
        // starts empty.
        Map<String, String> strings = stringValue != null ? new HashMap<>(stringValue) : new HashMap<String, String>();
        strings.putAll(extraTags);
        CustomReportParams reportParams = new CustomReportParams.Builder()
                .groupId(id)
                .tags(tagValue)
                .stringData(strings)
                .longData(longValue)
                .build();
        EventTracker.getInstance().report(reportParams);
    }

    @Override
    public void reportPMM(int id, Map<String, String> tagValue, Map<String, String> stringValue, Map<String, Long> longValue) {
        if (idMapper != null) {
            id = idMapper.resolveIndex(id);
        }
        // These puts write into the caller's map, so tagValue must be non-null and mutable, and
        // the caller sees the two added tags afterwards.
        tagValue.put("foreground", String.valueOf(LifecycleManager.getInstance().isForeground()));
        tagValue.put("start_by_user", String.valueOf(ProcessState.isPrimaryState()));

        MLog.i("MecoReport", "reportPMM: id %d, tagValue: %s, strValue: %s, longValue: %s", id, LogUtils.toLogString(tagValue), LogUtils.toLogString(stringValue), LogUtils.toLogString(longValue));
        // Unlike reportKV, a given stringValue is modified in place; only a null one is replaced
        // by a fresh map.
        if (stringValue != null) {
            stringValue.putAll(extraTags);
        } else {
            stringValue = new HashMap<>();
            stringValue.putAll(extraTags);
        }
        CustomReportParams reportParams = new CustomReportParams.Builder()
                .groupId(id)
                .tags(tagValue)
                .stringData(stringValue)
                .longData(longValue)
                .build();
        EventTracker.getInstance().report(reportParams);
    }

    /**
     * Static-resource load metrics of the kernel. The metric type gives no read access to its
     * fields, so it is only logged.
     */
    @Override
    public void a(com.android.a.a.c.b_2 metric) {
        MLog.i("MecoReport", "static resource metric: %s", metric);
    }
}
