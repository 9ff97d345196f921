/*
 * Turns raw elapsed-realtime marks into a flat metric map of phase durations and offsets from
 * process start, adds device and build extras plus a validity verdict, logs everything, and posts
 * one delayed report. report() runs in a fixed order: validate inputs, derive durations, convert
 * marks to offsets, copy costs, fill extras, compute validity, log, then schedule. computeValidity
 * reads defaults written by fillDeviceInfo, so that order matters. The extras map is the caller's
 * shared map and is mutated in place; sendReport sends a snapshot of it and then notifies the
 * listener.
 */
package com.valdanor.foundation.basekit.startmonitor;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.ProcessUtil;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ColdStartReporter {
    private static final String TAG = "ColdStart.ColdStartTaskKibanaReporter";

    private final Map<String, Long> startTimes;
    private final Map<String, Long> costTimes;
    private final long processStartTime;
    private final Map<String, String> extras;
    private final Context context;

    /**
     * Optional; when null, sendReport still sends but nobody is told the report finished.
     */
    private ReportListener listener;

    public ColdStartReporter(Map<String, Long> startTimes, Map<String, Long> costTimes,
                             Map<String, String> extras, long startProcessTime, Context context) {
        this.startTimes = startTimes;
        this.costTimes = costTimes;
        this.processStartTime = startProcessTime;
        this.extras = extras;
        this.context = context;
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    public void report() {
        // processStartTime <= 0 means no start time was ever recorded; returning here skips the
        // listener, so the caller's maps are not cleared.
        if (startTimes == null || startTimes.isEmpty() || processStartTime <= 0) {
            PLog.i(TAG, SafeFormatUtils.safeFormat("--monitor--, param invalid, startProcessTime = %s", processStartTime));
            return;
        }
        boolean shouldContinue = true;
        //可上报的最大条目数，可通过配置修改
        String max = ConfigServiceProxy.getInstance().getConfiguration("coldStartUp.app_cold_start_kibana_report_max_num_12500", "300");
        int maxNum = NumberParser.parseInt(max);
        // A configured value of zero or less falls back to the default, e.g. "0" gives 300.
        maxNum = maxNum <= 0 ? 300 : maxNum;
        ConcurrentHashMap<String, Long> timeMap = new ConcurrentHashMap<>();
        // An oversized map is still converted and logged, and still runs computeValidity, which
        // can persist the version code, but it is never scheduled, so onReportFinish does not
        // fire.
        if (SafeCollections.size(startTimes) > maxNum) {
            PLog.i(TAG, "--monitor--, elapsedRealTimeMap.size() = " + SafeCollections.size(startTimes) + "> maxNum");
            shouldContinue = false;
        }
        // Read before the loop so it serves as the cutoff for which marks count as part of the
        // home cold start.
        Long homePageVisibleTime = SafeCollections.get(startTimes, "home_page_available");
        // Durations go in first and use raw timestamps, so they are not affected by the cutoff
        // below; a cost entry with the same key would later overwrite one.
        addPhaseDurations(timeMap);
        //遍历全部时间戳
        Set<Map.Entry<String, Long>> entries = startTimes.entrySet();
        long diffTime;
        for (Map.Entry<String, Long> entry : entries) {
            String key = entry.getKey();
            long timeValue = NullUnboxGuard.unboxLong(entry.getValue());
            // Example: process start 1000 and a mark at 1450 give an offset of 450 ms.
            diffTime = timeValue - processStartTime;
            if (diffTime < 0) {
                PLog.e(TAG, "--monitor--, diffTime < 0, ignore this key = " + key);
            } else {
                // The comparison is strict, so home_page_available itself and any mark equal to it
                // are kept; e.g. with home at 3000, a mark at 3200 is dropped.
                if (homePageVisibleTime != null && timeValue > NullUnboxGuard.unboxLong(homePageVisibleTime)) {
                    PLog.e(TAG, "--monitor--, is not home cold start or time > homePageVisible, key = " + key + ", time = " + timeValue);
                    continue;
                }
                SafeCollections.put(timeMap, key, diffTime);
            }
        }
        //add cost time map
        Set<Map.Entry<String, Long>> costs = costTimes.entrySet();
        for (Map.Entry<String, Long> entry : costs) {
            String key = entry.getKey();
            long timeValue = NullUnboxGuard.unboxLong(entry.getValue());
            // Costs are already durations, so they are copied as is rather than offset from
            // process start; only negative values are dropped.
            if (timeValue < 0) {
                PLog.e(TAG, "--monitor--, costTime < 0, ignore this key = " + key);
            } else {
                SafeCollections.put(timeMap, key, timeValue);
            }
        }

        // Must run before computeValidity, which relies on the "jump_page_code" and "login"
        // defaults written here.
        fillDeviceInfo();
        computeValidity(timeMap);
        logTimes(timeMap);
        if (shouldContinue) {
            scheduleReport(timeMap);
        }
    }

    /**
     * addPhaseDurations： 给每个阶段增加开销时间（耗时）
     *
     * @param timeMap
     */
    private void addPhaseDurations(Map<String, Long> timeMap) {
        // Each triple is output key, start mark and end mark, and yields end minus start. For
        // example, app_create_start 200 and app_create_end 650 give app_create_ct 450. The result
        // is not checked for sign.
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"base_attach_ct", "attach_base_deliver", "attach_base_deliver_end"});
        list.add(new String[]{"app_create_ct", "app_create_start", "app_create_end"});
        list.add(new String[]{"splash_startup_ct", "splash_create", "splash_jump_to_home"});
        list.add(new String[]{"main_activity_startup_ct", "splash_jump_to_home", "main_activity_create"});
        list.add(new String[]{"home_startup_ct", "main_activity_create", "home_page_available"});
        list.add(new String[]{"diff_app_to_splash_ct", "app_create_end", "splash_create"});
        list.add(new String[]{"splash_ad_show_ct", "splash_ad_show", "splash_ad_finish"});
        list.add(new String[]{"home_request_ct", "home_request_start", "home_request_end"});

        Iterator<String[]> iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            String[] strings = iterator.next();
            // Skipped when either mark is missing, so a partial start-up simply omits that
            // duration.
            if (strings.length == 3
                    && startTimes.containsKey(strings[1])
                    && startTimes.containsKey(strings[2])
            ) {
                long startTime = NullUnboxGuard.unboxLong(SafeCollections.get(startTimes, strings[1]));
                long endTime = NullUnboxGuard.unboxLong(SafeCollections.get(startTimes, strings[2]));
                SafeCollections.put(timeMap, strings[0], endTime - startTime);
            }
        }
    }

    private void scheduleReport(final Map<String, Long> timeMap) {
        String delay = ConfigServiceProxy.getInstance().getConfiguration("coldStartUp.delay_kibana_report_time_12500", "1000");
        // Parses with 1000 as the fallback, so an unparsable setting still waits one second.
        int delayTimeMs = NumberParser.parseInt(delay, 1000);
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Startup).postDelayed("ColdStartTaskKibanaReporter#reportKibana", new Runnable() {
            @Override
            public void run() {
                sendReport(timeMap);
            }
        }, delayTimeMs);
        // Logged when the task is posted, not when it is sent.
        PLog.i(TAG, "--monitor--, report home cold start success");
    }

    private void sendReport(Map<String, Long> timeMap) {
        // A fresh ConcurrentHashMap copy of extras is sent, so later writes to the shared map do
        // not change the payload.
        PmmReportUtil.reportFullEvent(91307L, new ConcurrentHashMap<>(extras), null, timeMap, null);
        // With AppStartMonitor as the listener, this clears its start times and extras after the
        // send.
        if (listener != null) {
            listener.onReportFinish();
        }
    }

    /**
     * fillXXXInfo：  给extra元素填值
     */
    private void fillDeviceInfo() {
        // These defaults apply only when no caller supplied the key through putExtra; the build
        // and CPU fields below are always overwritten.
        if (!extras.containsKey("is_splash_shown")) {
            SafeCollections.put(extras, "is_splash_shown", "0");
        }
        if (!extras.containsKey("jump_page_code")) {
            SafeCollections.put(extras, "jump_page_code", "-1");
        }
        SafeCollections.put(extras, "is_patch_apk", AppBuildInfo.isMinified ? "1" : "0"); //是否是补丁包
        SafeCollections.put(extras, "apkArch", ProcessUtil.getApkArch(PddActivityThread.getApplication()));
        SafeCollections.put(extras, "isCpu64Bit", ProcessUtil.isCpu64Bit() ? "1" : "0");

        if (!extras.containsKey("login")) {
            SafeCollections.put(extras, "login", "0");
        }
        try {
            // If the lookup throws, the exception is only logged and "installer_name" is left
            // unset.
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(installerPackageName)) {
                extras.put("installer_name", installerPackageName);
            } else {
                extras.put("installer_name", "unknown");
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e);
        }

        SafeCollections.put(extras, "android_version_sdk", Build.VERSION.SDK_INT + "");
        SafeCollections.put(extras, "patch_type", AppBuildInfo.buildExtra);
        SafeCollections.put(extras, "patch_version", AppBuildInfo.buildRevision + "");

        // Flags an environment mismatch only in release builds without tracing whose ServiceEnv
        // value is non-zero.
        if (!AppBuildInfo.isTraceEnabled() && !AppBuildInfo.isDebugMode() && ServiceEnv.getEnv() != 0) {
            SafeCollections.put(extras, "env_error", "1");
        }
    }

    private void logTimes(final Map<String, Long> timeMap) {
        for (Map.Entry<String, Long> entry : timeMap.entrySet()) {
            PLog.i(TAG, "--monitor--, startTimeMap: " + entry.getKey() + ":" + entry.getValue());
        }
        PLog.i(TAG, "--monitor--, --------------------------");
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            PLog.i(TAG, "--monitor--, mExtraMap: " + entry.getKey() + ":" + entry.getValue());
        }
    }

    private void computeValidity(Map<String, Long> timeMap) {
        // Later checks overwrite earlier ones, so the stored reason is the last failing check in
        // code order: 1, 2, 4, 5, 7, then 6. For example, a debug build whose jump_page_code is
        // "-1" ends up as 7, not 5.
        int invalidReason = -1;//-1 表示有效数据
        Long appCreateEndTime = SafeCollections.get(startTimes, "app_create_end");
        Long splashCreateTime = SafeCollections.get(startTimes, "splash_create");
        Long splashJumpToHomeTime = SafeCollections.get(startTimes, "splash_jump_to_home");
        Long mainActivityVisibleTime = SafeCollections.get(startTimes, "main_activity_visible");
        if (appCreateEndTime == null || splashCreateTime == null || splashJumpToHomeTime == null || mainActivityVisibleTime == null) {
            invalidReason = 1;
        }
        Long homeVisibleAvailable = SafeCollections.get(timeMap, "home_page_available");
        // This is the offset from process start, so a home page that became available more than 10
        // 000 ms after start is invalid.
        if (homeVisibleAvailable == null || NullUnboxGuard.unboxLong(homeVisibleAvailable) > 10 * 1000L) {
            invalidReason = 1;
        }
        Long diffAppToSplashTime = SafeCollections.get(timeMap, "diff_app_to_splash_ct");
        // The app-to-splash gap must exist and be at most 1000 ms.
        if (diffAppToSplashTime == null || NullUnboxGuard.unboxLong(diffAppToSplashTime) > 1000) {
            invalidReason = 1;
        }
        String currentVersionCode = AppBuildInfo.getVersionCode() + "";
        String lastVersionCode = UserPrefs.getLastColdStartReportVersion();
        // The first report after any version change marks the data invalid and persists the new
        // code, so the next cold start on the same version passes this check. An empty stored
        // value counts as a change.
        if (!TextUtils.equals(currentVersionCode, lastVersionCode)) {
            invalidReason = 2;
            SafeCollections.put(extras, "is_overlay_install_first_cold_start", "1");//覆盖安装首冷启动：
            UserPrefs.setLastColdStartReportVersion(AppBuildInfo.getVersionCode() + "");
        } else {
            SafeCollections.put(extras, "is_overlay_install_first_cold_start", "0"); //否
        }
        String apmExtraLogin = SafeCollections.get(extras, "login");
        if (TextUtils.equals(apmExtraLogin, "1")) {
            invalidReason = 4;
        }
        if (AppBuildInfo.isDebugMode()) {
            invalidReason = 5;
        }
        // fillDeviceInfo defaults this to "-1", so the data is invalid unless a caller explicitly
        // stored "1".
        if (!TextUtils.equals(SafeCollections.get(extras, "jump_page_code"), "1")) {
            invalidReason = 7;
        }
        List<String> list = new ArrayList<>();
        Iterator<String> iterator = SafeCollections.iterator(list);
        while (iterator.hasNext()) {
            if (timeMap.containsKey(iterator.next())) {
                invalidReason = 6;
                break;
            }
        }
        // is_valid_stats is "1" only when no check fired; invalid_stats_reason keeps the numeric
        // code, with "-1" meaning valid.
        SafeCollections.put(extras, "is_valid_stats", invalidReason == -1 ? "1" : "0");
        SafeCollections.put(extras, "invalid_stats_reason", invalidReason + "");
    }
}
