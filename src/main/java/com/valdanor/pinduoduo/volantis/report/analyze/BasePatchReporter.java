/*
 * Base for analytics reporters. It maps PatchAction values to event names, sends parameter maps to
 * EventReporter under one fixed numeric event id, and logs key fields under the subclass tag.
 * Subclasses share the PatchState singleton, a pendingRecord captured before a perceive event, and
 * a resourceVersion field set when that event is sent.
 */
package com.valdanor.pinduoduo.volantis.report.analyze;

import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.volantis.PatchState;
import com.valdanor.pinduoduo.volantis.report.PatchAction;
import com.valdanor.pinduoduo.upgrade.util.EventReporter;

import java.util.Map;

/**
 * patch data基类上报
 */
public abstract class BasePatchReporter {
    protected final PatchState patchStore;
    /**
     * Public and mutable. It is written by the subclass's savePerceiveRecord and read when
     * DownloadBegin triggers a perceive event.
     */
    public PerceiveRecord pendingRecord;
    protected long resourceVersion;

    public BasePatchReporter(Context context) {
        patchStore = PatchState.getInstance();
    }

    public abstract String getTag();

    /**
     * Null and unlisted actions, such as PatchClear, map to an empty string, so the event field is
     * sent empty.
     */
    protected String actionName(PatchAction patchAction) {
        if (patchAction == null) {
            return "";
        }
        switch (patchAction) {
            case LoadStart:
                return "execute_start";
            case LoadOk:
                return "execute_succ";
            case LoadFail:
                return "execute_fail";
            case DownloadFail:
                return "download_fail";
            case DownloadBegin:
                return "download_start";
            case DownloadOk:
                return "download_succ";
            case InstallFail:
                return "install_fail";
            case InstallOk:
                return "install_succ";
            case InstallBegin:
                return "install_start";
            default:
                return "";
        }

    }

    protected void uploadReport(Map<String, String> params) {
        // Every analytics event goes through this one call with the same id. The three trailing
        // arguments are always null.
        EventReporter.report(91258L, params, null, null, null);
    }

    protected void logReport(Map<String, String> params) {
        // Only these four fields are logged. Other params, such as resource_type or is_full, are
        // uploaded but not logged.
        String resourceVersion = SafeUtil.get(params, "resource_version");
        String bizEventTime = SafeUtil.get(params, "biz_event_time");
        String transactionId = SafeUtil.get(params, "transaction_id");
        String event = SafeUtil.get(params, "event");
        Logger2.log(getTag(), "resource_version:" + resourceVersion + ",biz_event_time:" + bizEventTime + ",transaction_id:" + transactionId + ",event:" + event);
    }

    /**
     * Holds the time and version captured together. The timestamp later serves as both the
     * transaction id and the event time of the perceive event.
     */
    public static class PerceiveRecord {
        private long timestamp;
        private long version;

        public PerceiveRecord(long timestamp, long patchVersion) {
            this.timestamp = timestamp;
            this.version = patchVersion;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getVersion() {
            return version;
        }
    }
}
