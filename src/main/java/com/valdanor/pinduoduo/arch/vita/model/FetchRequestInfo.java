/*
 * Holds the settings and progress of one component fetch request: the listener, wait and retry
 * limits, download priority, and timing fields. The constructor stores the caller's values and,
 * once, builds a map from each component id to whether it is first-updating, judged by
 * VitaUtils.isDefaultVersion at that moment. isFirstUpdate reads only that map, so later version
 * changes do not affect it.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 组件下载请求参数
 */
public class FetchRequestInfo {
    private static final String TAG = "Vita.FetchRequestInfo";

    public IFetcherListener listener;
    public boolean checkFirstUpdate;
    public long timeout, maxWaitTime, retryInterval;
    /**
     * Only startTime is set by the constructor; the other timing values stay 0 until code that
     * uses this request fills them in.
     */
    public long startTime = 0, endTime = 0, costTime = 0, queueTime = 0, sizeLimit = 0;
    public int retryTimes;
    public boolean needUpdate;
    public String requestId;
    public boolean forceUpdate = false, silent = false, fromCache = false;
    public String source = "";
    public boolean forceDownload = false;
    public boolean downloadImmediately = false, allowBackgroundDownload = false;
    public int downloadPriority = 2;
    // The first request that registered a listener for its component.
    public boolean firstListener = false;
    // Progress of the request, for the manual-update report: the stage last reached and when
    // each stage was entered.
    public String stage = "";
    public long bizCheckTime = 0, configCheckTime = 0, startCheckTime = 0, checkUpdateTime = 0, downloadEndTime = 0;
    public long downloadWaitTime = 0, downloadNetTime = 0;
    public boolean downloadIsJumpSuspend = false, downloadIsBgSuspend = false, downgrade = false;
    public String reWritedHost;

    /**
     * Filled only by the constructor, and only with non-empty ids.
     */
    private final Map<String, Boolean> firstUpdateMap = new HashMap<>();
    private final List<String> compIds;
    private final String bizType;

    public FetchRequestInfo(IFetcherListener listener, Boolean downloadImmediately, long startTime, int downloadPriority, List<String> compId, boolean allowBackgroundDownload, String bizType) {
        this.listener = listener;
        this.downloadImmediately = NullUnboxGuard.unboxBoolean(downloadImmediately);
        this.startTime = startTime;
        this.downloadPriority = downloadPriority;
        this.allowBackgroundDownload = allowBackgroundDownload;
        // The caller's list is kept by reference, so changes the caller makes later are visible
        // through getCompIds.
        this.compIds = compId;
        this.bizType = bizType;

        initFirstUpdateMap(compId);
    }

    private void initFirstUpdateMap(List<String> compIds) {
        // A null or empty list leaves the map empty, so isFirstUpdate returns false for every id.
        if (compIds == null || compIds.isEmpty()) {
            Logger2.warn(TAG, "setFirstUpdateMap compIds: %s", compIds);
            return;
        }
        Iterator<String> iterator = SafeCollections.iterator(compIds);
        while (iterator.hasNext()) {
            String compId = iterator.next();
            if (TextUtils.isEmpty(compId)) {
                Logger2.warn(TAG, "setFirstUpdateMap compId is empty");
                continue;
            }
            // A duplicate id recomputes the same check and overwrites its entry.
            SafeCollections.put(firstUpdateMap, compId, VitaUtils.isDefaultVersion(compId));
        }
    }

    public boolean isFirstUpdate(String compId) {
        Boolean first = SafeCollections.get(firstUpdateMap, compId);
        // Ids that were never in the map count as not first-updating.
        return first != null && NullUnboxGuard.unboxBoolean(first);
    }

    public List<String> getCompIds() {
        return compIds;
    }

    public String getBizType() {
        return bizType;
    }

}
