/*
 * Reports which config, AB and experiment keys were used at startup. The entry method queues one
 * thread-pool task that runs the three per-kind reporters in order. Each reporter, given a
 * non-empty map, sends one PMM event per key, logs the key names in length-bounded chunks, and
 * then sends a summary event with the key count. Only the map keys are used; the values are
 * ignored. All events share one report group and are told apart by the eventType tag (config, ab
 * or exp) and the contentType tag (key or sum).
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.internal.CommonConstants;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;

public class StartupKeyReporter {

    private static final String TAG = "PinRC.ReportKeyWhenStartup";

    private static final String CONFIG_KEYS_LABEL = "config keys using when start up";
    private static final String AB_KEYS_LABEL = "ab keys using when start up";

    private static final String ABEXP_KEYS_LABEL = "abExp keys using when start up";

    /**
     * Upper bound for one chunk logged by reportKeysInChunks. A chunk is flushed before it would
     * reach this length, but a single key longer than the limit is still appended whole.
     */
    private static final int MAX_MESSAGE_LENGTH = 2000;

    /**
     * Runs config, then ab, then exp reporting inside one task handed to ThreadPool under
     * ThreadBiz.BS. The maps are read by that task, not here. Any of them may be null or empty,
     * which only logs a message.
     */
    public static void reportKeysUsingWhenStartup(final Map<String, String> configKeys,
                                                  final Map<String, String> abKeys,
                                                  Map<String, String> abExpKeys) {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS,
                "RemoteConfig#reportKeysUsingWhenStartup",
                new Runnable() {
                    @Override
                    public void run() {
                        reportConfigKeys(configKeys);
                        reportAbKeys(abKeys);
                        reportAbExpKeys(abExpKeys);
                    }
                });

    }

    /**
     * Sends one config event per key, then logs the key list in chunks, then sends the summary
     * with keyCount. Example: keys {a, b} give two key events and one sum event with keyCount 2. A
     * null or empty map sends nothing.
     */
    public static void reportConfigKeys(Map<String, String> configKeys) {
        if (configKeys != null && !configKeys.isEmpty()) {
            // The process name is looked up once and tagged onto every event of this call.
            String processName = AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
            for (String key : configKeys.keySet()) {
                Map<String, String> tags = Maps.create("eventType", "config").put("keyName", key)
                        .put("contentType", "key").put("processName", processName).map();
                ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, null);
            }

            Map<String, String> tags = Maps.create("eventType", "config").put("contentType", "sum").put("processName", processName).map();
            // keyCount goes in the long-valued map, the fourth argument; the tags go in the
            // second.
            Map<String, Long> longMap = Maps.create("keyCount", (long) SafeCollections.size(configKeys)).map();
            Logger.debug(TAG, "config key size is " + longMap);
            reportKeysInChunks(CONFIG_KEYS_LABEL, configKeys);
            ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, longMap);
        } else {
            Logger.info(TAG, "configKeys is empty");
        }
    }

    /**
     * Same sequence as reportConfigKeys, with eventType ab.
     */
    public static void reportAbKeys(final Map<String, String> abKeys) {
        if (abKeys != null && !abKeys.isEmpty()) {
            String processName = AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
            for (String key : abKeys.keySet()) {
                Map<String, String> tags = Maps.create("eventType", "ab").put("keyName", key)
                        .put("contentType", "key").put("processName", processName).map();
                ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, null);
            }
            Map<String, String> tags = Maps.create("eventType", "ab").put("contentType", "sum").put("processName", processName).map();
            Map<String, Long> longMap = Maps.create("keyCount", (long) SafeCollections.size(abKeys)).map();
            Logger.debug(TAG, "ab key size is " + longMap);
            reportKeysInChunks(AB_KEYS_LABEL, abKeys);
            ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, longMap);
        } else {
            Logger.info(TAG, "abKeys is empty");
        }
    }

    /**
     * Same sequence again; the tag value is exp while the log label says abExp.
     */
    public static void reportAbExpKeys(final Map<String, String> abExpKeys) {
        if (abExpKeys != null && !abExpKeys.isEmpty()) {
            String processName = AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext());
            for (String key : abExpKeys.keySet()) {
                Map<String, String> tags = Maps.create("eventType", "exp").put("keyName", key)
                        .put("contentType", "key").put("processName", processName).map();
                ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, null);
            }
            Map<String, String> tags = Maps.create("eventType", "exp").put("contentType", "sum").put("processName", processName).map();
            Map<String, Long> longMap = Maps.create("keyCount", (long) SafeCollections.size(abExpKeys)).map();
            Logger.debug(TAG, "abExp key size is " + longMap);
            reportKeysInChunks(ABEXP_KEYS_LABEL, abExpKeys);
            ReportUtils.immediatelyReportPmm(CommonConstants.KEYS_USING_WHEN_STARTUP_REPORT_GROUP_ID, tags, null, longMap);
        } else {
            Logger.info(TAG, "abExpKeys is empty");
        }
    }

    /**
     * Joins non-empty keys as label:k1,k2,... and logs the line at debug level whenever adding the
     * next key would bring it to MAX_MESSAGE_LENGTH, then restarts the line with the label.
     * Example: with a 10-character label the line starts at 11 characters, and keys are added
     * until the length plus the next key's length reaches 2000.
     */
    private static void reportKeysInChunks(String label, Map<String, String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(label).append(":");
        for (String key : keys.keySet()) {
            if(TextUtils.isEmpty(key)) {
                continue;
            }
            // Flushed chunks keep their trailing comma; only the final chunk has it trimmed below.
            if (builder.length() + SafeCollections.length(key) >= MAX_MESSAGE_LENGTH) {
                Logger.debug(TAG, builder.toString());
                builder.delete(0, builder.length());
                builder.append(label).append(":");
            }
            builder.append(key).append(",");
        }
        // The label plus its colon is label length + 1 characters, so this holds only if a key was
        // added since the last flush. The substring drops the final comma.
        if (builder.length() > SafeCollections.length(label) + 1) {
            Logger.debug(TAG, builder.substring(0, builder.length() - 1));
        }
    }
}
