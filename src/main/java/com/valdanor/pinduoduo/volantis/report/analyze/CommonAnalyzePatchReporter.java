/*
 * Sends per-stage analytics events, but only when a flow-control flag read at construction is on.
 * reportAction keeps the first-seen time of each action in actionTimes. For results, it emits a
 * begin event followed by the result event, and clears the times after an install result.
 * DownloadBegin instead sends a perceive_version event from pendingRecord and stores its timestamp
 * as the PatchState transaction id that later events carry. reportVersion is limited to one event
 * per calendar day by a time kept in PatchState.
 */
package com.valdanor.pinduoduo.volantis.report.analyze;

import android.content.Context;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeUnboxUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

import java.util.HashMap;
import java.util.Map;

/**
 * patch各阶段事件上报
 */
public class CommonAnalyzePatchReporter extends BasePatchReporter {
    private final String tag = "Volantis.CommonAnalyzePatchReporter";
    /**
     * Read once, so changing the flag takes effect only for a new instance.
     */
    private final boolean enabled;
    private final Map<PatchAction, Long> actionTimes;

    public CommonAnalyzePatchReporter(Context context) {
        super(context);
        enabled = AbTestManager.getAbTest().isFlowControl("ab_volantis_report_patch_flow_48500", false);
        actionTimes = new HashMap<>();
    }

    public void reportAction(PatchAction actionCode, long patchVersion, Map<String, String> extraConfig) {
        // Load events take their times from extraConfig, not actionTimes, and are never recorded
        // in the map.
        if (PatchAction.LoadOk == actionCode ||
                PatchAction.LoadFail == actionCode) {
            reportEvent(PatchAction.LoadStart, patchVersion, extraConfig);
            reportEvent(actionCode, patchVersion, extraConfig);
        } else {
            // Only the first time is kept. A repeated DownloadBegin keeps the earliest timestamp
            // until an install result clears the map.
            if (!actionTimes.containsKey(actionCode)) {
                SafeUtil.put(actionTimes, actionCode, System.currentTimeMillis());
            }
            if (PatchAction.DownloadBegin == actionCode) {
                reportPerceive(patchVersion);
            } else if (PatchAction.DownloadFail == actionCode || PatchAction.DownloadOk == actionCode) {
                // If DownloadBegin was never seen, getActionTime gives 0. A DownloadFail without
                // an earlier DownloadBegin therefore sends download_start with biz_event_time "0".
                reportEvent(PatchAction.DownloadBegin, patchVersion, extraConfig);
                reportEvent(actionCode, patchVersion, extraConfig);
            } else if (PatchAction.InstallOk == actionCode || PatchAction.InstallFail == actionCode) {
                // InstallBegin has a time only if reportAction was called with it earlier in the
                // cycle. Otherwise its event carries "0".
                reportEvent(PatchAction.InstallBegin, patchVersion, extraConfig);
                reportEvent(actionCode, patchVersion, extraConfig);
                // Cleared after both events are built, so the next install cycle records fresh
                // first-seen times.
                actionTimes.clear();
            }
        }
    }

    private long getActionTime(PatchAction patchAction) {
        Long actionTime = SafeUtil.get(actionTimes, patchAction);
        // Missing actions yield 0 rather than null.
        return actionTime != null ? SafeUnboxUtil.unboxLong(actionTime) : 0;
    }

    /**
     * 事件上报
     *
     * @param patchAction 当前step
     * @param patchVersion patch版本
     * @param extraParams loadTime等跟patch操作无关的额外参数
     */
    private void reportEvent(PatchAction patchAction, long patchVersion, Map<String, String> extraParams) {
        if (!enabled) {
            return;
        }
        String actionName = actionName(patchAction);
        Map<String, String> params = buildParams(patchVersion);
        String bizEventTime;
        if (PatchAction.LoadOk == patchAction || PatchAction.LoadFail == patchAction) {
            // With a null extraParams the time is an empty string. With a map lacking the key, the
            // time comes from whatever SafeUtil.get returns.
            bizEventTime = extraParams != null ? SafeUtil.get(extraParams, "patch_load_end_time") : "";
        } else if (PatchAction.LoadStart == patchAction) {
            bizEventTime = extraParams != null ? SafeUtil.get(extraParams, "patch_load_start_time") : "";
        } else {
            bizEventTime = String.valueOf(getActionTime(patchAction));
        }
        SafeUtil.put(params, "biz_event_time", bizEventTime);
        SafeUtil.put(params, "is_full", "true");
        SafeUtil.put(params, "is_degrade", "false");
        SafeUtil.put(params, "event", actionName);
        // This id is the one last stored by reportPerceive, so stage events share the id of the
        // preceding perceive event.
        SafeUtil.put(params, "transaction_id", String.valueOf(patchStore.getTransactionId()));
        logReport(params);
        uploadReport(params);
    }


    public void reportVersion(long patchVersion) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = patchStore.getLastReportVersionTime();
        // Example: if the last version event was sent earlier today, this call returns without
        // sending or updating the stored time.
        if (DateUtil.isSameDay(last, now)) {
            return;
        }
        Map<String, String> params = buildParams(patchVersion);
        String bizEventTime = String.valueOf(System.currentTimeMillis());
        SafeUtil.put(params, "biz_event_time", bizEventTime);
        SafeUtil.put(params, "resource_version", String.valueOf(patchVersion));
        SafeUtil.put(params, "event", "report_version");
        // The time is saved before the upload call, so the day counts as done even if uploading
        // throws.
        patchStore.setLastReportVersionTime(now);
        logReport(params);
        uploadReport(params);
    }

    public void savePerceiveRecord(long patchVersion) {
        // Replaces any earlier record. The record is not cleared after reporting, so each later
        // DownloadBegin reuses it.
        pendingRecord = new PerceiveRecord(System.currentTimeMillis(), patchVersion);
    }

    private void reportPerceive(long patchVersion) {
        if (!enabled || pendingRecord == null) {
            return;
        }
        // resource_version comes from the pending record, not the argument. Perceiving 205 and
        // then downloading 206 sends resource_version 205.
        resourceVersion = pendingRecord.getVersion();
        Map<String, String> params = buildParams(patchVersion);
        // Stored so later stage events from reportEvent carry the same transaction id.
        patchStore.setTransactionId(pendingRecord.getTimestamp());
        SafeUtil.put(params, "event", "perceive_version");
        SafeUtil.put(params, "transaction_id", String.valueOf(pendingRecord.getTimestamp()));
        SafeUtil.put(params, "resource_version", String.valueOf(resourceVersion));
        SafeUtil.put(params, "biz_event_time", String.valueOf(pendingRecord.getTimestamp()));
        logReport(params);
        uploadReport(params);
    }

    private Map<String, String> buildParams(long patchVersion) {
        // A new map per call, holding the fields common to every event. Callers add or overwrite
        // the rest.
        Map<String, String> params = new HashMap<>();
        SafeUtil.put(params, "resource_type", "hotpatch");
        SafeUtil.put(params, "data_version", "0.0.1");
        SafeUtil.put(params, "resource_id", "0");
        SafeUtil.put(params, "resource_version", String.valueOf(patchVersion));
        return params;
    }

    @Override
    public String getTag() {
        return tag;
    }

}
