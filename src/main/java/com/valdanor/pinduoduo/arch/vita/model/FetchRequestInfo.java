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
    public long startTime = 0, endTime = 0, costTime = 0, queueTime = 0, sizeLimit = 0;
    public int retryTimes;
    public boolean needUpdate;
    public String requestId;
    public boolean forceUpdate = false, silent = false, fromCache = false;
    public String source = "";
    public boolean forceDownload = false;

    private final Map<String, Boolean> firstUpdateMap = new HashMap<>();
    private final List<String> compIds;
    private final String bizType;

    public FetchRequestInfo(IFetcherListener listener, Boolean checkFirstUpdate, long timeout, int retryTimes, List<String> compId, boolean needUpdate, String bizType) {
        this.listener = listener;
        // Taken boxed so callers can pass null; it is unboxed through the guard.
        this.checkFirstUpdate = NullUnboxGuard.unboxBoolean(checkFirstUpdate);
        this.timeout = timeout;
        this.retryTimes = retryTimes;
        this.needUpdate = needUpdate;
        this.compIds = compId;
        this.bizType = bizType;

        // The first-update map is filled once, here. Later changes to the caller's list do not
        // reach it.
        initFirstUpdateMap(compId);
    }

    /**
     * A null or empty list only logs, and empty ids are skipped. Each entry stores
     * isDefaultVersion as it stood at construction time.
     */
    private void initFirstUpdateMap(List<String> compIds) {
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
            SafeCollections.put(firstUpdateMap, compId, VitaUtils.isDefaultVersion(compId));
        }
    }

    /**
     * An id that is not in the map, including a skipped empty one, reads as false.
     */
    public boolean isFirstUpdate(String compId) {
        Boolean first = (Boolean) SafeCollections.get(firstUpdateMap, compId);
        return first != null && NullUnboxGuard.unboxBoolean(first);
    }

    public List<String> getCompIds() {
        return compIds;
    }

    public String getBizType() {
        return bizType;
    }

}
