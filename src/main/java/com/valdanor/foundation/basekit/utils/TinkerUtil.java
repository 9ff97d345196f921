/*
 * Reports only once per build revision that a patch of the given type was applied, with its flag
 * kept in UserPrefs. The method checks the flag, queues the dispatch on an IO thread and then sets
 * the flag before that task runs. A queued report that never completes is therefore still treated
 * as sent.
 */
package com.valdanor.foundation.basekit.utils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class TinkerUtil {
    private static final String TAG = "TinkerUtil";
    private static final long DELIVER_TINKER_GROUP_ID = 91363;

    public static void tinkerApplyReport(String tinkerType) {
        Logger2.info(TAG, "tinker: test base");

        // Building the key from the build revision means the check starts clear after each build
        // change.
        String key = "tinker_apply_fix" + AppBuildInfo.buildRevision;
        if (UserPrefs.getFlag(key)) {
            Logger2.info(TAG, "tinker has report");
            return;
        }

        Map<String, String> customEvent = new HashMap<>();
        // The caller's type becomes the custom_event tag itself, and no extras are set.
        SafeCollections.put(customEvent, "custom_event", tinkerType);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "tinkerApplyReport", () -> {
            CustomReportParams customReportParams = new CustomReportParams.Builder().setId(91293L)
                    .setTags(customEvent)
                    .build();
            CallbackDispatcher.getInstance().dispatch(customReportParams);
            Logger2.info(TAG, "tinker test_base report to pmm");
        });
        // Written on the calling thread straight after queuing, so repeat calls on the same build
        // return early even before the first dispatch has run.
        UserPrefs.putFlag(key, true);

    }

}
