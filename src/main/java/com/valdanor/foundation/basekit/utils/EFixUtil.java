/*
 * Sends a report only once per build revision when a fix has been applied. The method checks a
 * persisted flag in the EfixMmkv store and returns early if it is set. Otherwise it builds a tag
 * map and an extras map, queues the dispatch on an IO thread and sets the flag at once. Because
 * the flag is written before the queued task runs, a dispatch that fails or is cut off in between
 * still counts as reported.
 */
package com.valdanor.foundation.basekit.utils;

import com.android.efix.EfixMmkv;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * E--fix 修复加载率上报
 */
public class EFixUtil {

    private static final String TAG = "EFixUtil";
    /**
     * Appending the build revision gives each build its own flag, so a new build reports once more
     * even if an older build already did.
     */
    private static final String KEY_APPLY_FIX = "key_base_efix_has_apply_fix" + AppBuildInfo.buildRevision;
    /**
     * Passed as the report id in the builder below.
     */
    private static final long STATION_EFIX_GROUP_ID = 92251;

    public static void eFixApplyReport(String fixEventValue) {
        Logger2.info(TAG, "EFix: test base");

        if (EfixMmkv.getStore().getBoolean(KEY_APPLY_FIX, false)) {
            Logger2.info(TAG, "EFix has report");
            return;
        }

        Map<String, String> customEvent = new HashMap<>();
        SafeCollections.put(customEvent, "custom_event", "deliver_biz");
        Map<String, String> apiEventTagMap = new HashMap<>();
        // The caller's value goes into the extras under event_key, while the tag custom_event is
        // always deliver_biz.
        SafeCollections.put(apiEventTagMap, "event_key", fixEventValue);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "eFixApplyReport", () -> {
            CustomReportParams customReportParams = new CustomReportParams.Builder().setId(STATION_EFIX_GROUP_ID)
                    .setTags(customEvent)
                    .setExtras(apiEventTagMap)
                    .build();
            CallbackDispatcher.getInstance().dispatch(customReportParams);
            Logger2.info(TAG, "Efix test_base report to pmm");
        });
        // Set on the calling thread right after queuing, not inside the task, so a second call on
        // the same build returns early even if the first dispatch has not run yet.
        EfixMmkv.getStore().putBoolean(KEY_APPLY_FIX, true);
    }
}
