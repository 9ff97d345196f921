/*
 * Static entry points that route core requests to host services. They read config and experiment
 * values, report GPU info, render-process gone and long-task events, resource load metrics and
 * general KV or PMM data, and ask the host for foreground and start state. Most methods log their
 * inputs and forward them. The three value getters log and rethrow any failure, while
 * isProcessStartByUser catches exceptions and falls back to true.
 */
package meco.delegate;

import com.android.a.a.e.b_2;

import java.util.HashMap;
import java.util.Map;

import meco.core.MecoCoreManager;
import meco.core.crash.CrashInfo;
import meco.core.support.ExceptionReporter;
import meco.logger.MLog;
import meco.statistic.ReportMgr;
import meco.util.MecoRenderLongTaskManager;

public class MecoReflectDelegate {
    public static String dexPath;
    public static String jniLibsPath;
    private static final int GPU_INFO_CMTV_ID = 11042;
    private static final String TAG = "Meco.MecoReflectDelegate";

    public static String getMonikaExpValue(String key, String defValue) {
        String value = defValue;
        try {
            // ExceptionReporter.get() is dereferenced directly, so a null reporter throws here.
            // The throwable is logged at info level and rethrown, so defValue is never returned on
            // failure.
            value = ExceptionReporter.get().b(key, defValue);
            MLog.i(TAG, "getMonikaExpValue, key: %s, value: %s", key, value);
        } catch (Throwable t) {
            MLog.i(TAG, "getMonikaExpValue:", t);
            throw t;
        }
        return value;
    }

    public static String getConfig(String key, String defValue) {
        String value = defValue;
        try {
            // This has the same log-and-rethrow shape as getMonikaExpValue, but calls the
            // reporter's a with the same key and default.
            value = ExceptionReporter.get().a(key, defValue);
            MLog.i(TAG, "getConfig, key: %s, value: %s", key, value);
        } catch (Throwable t) {
            MLog.i(TAG, "getConfig:", t);
            throw t;
        }
        return value;
    }

    public static boolean isMonikaFlowControl(String key, boolean defValue) {
        boolean value = defValue;
        try {
            // This reads from the core manager's getAbConfig() instead of the reporter. Failures
            // are logged and rethrown.
            value = MecoCoreManager.getInstance().getAbConfig().a(key, defValue);
            MLog.i(TAG, "isMonikaFlowControl, key: %s, value: %b", key, value);

        } catch (Throwable t) {
            MLog.i(TAG, "isMonikaFlowControl:", t);
            throw t;
        }
        return value;
    }
    public static void onGpuInfoUpdate(String glVendor, String glRenderer, String glVersion) {
        // GPU strings go into CrashInfo first. Vendor and renderer are then reported as tags and
        // the version as a string value under group 11042, with no numeric data.
        CrashInfo.setGpuInfo(glVendor, glRenderer, glVersion);
        MLog.i(TAG, "onGpuInfoUpdate, glVendor: %s, glRenderer: %s, glVersion: %s", glVendor, glRenderer, glVersion);
        Map<String, String> tagData = new HashMap<>();
        tagData.put("gl_vendor", glVendor);
        tagData.put("gl_renderer", glRenderer);

        Map<String, String> strData = new HashMap<>();
        strData.put("gl_version", glVersion);

        ReportMgr.getInstance()
                .getReporter()
                .reportKV(
                        GPU_INFO_CMTV_ID,
                        tagData,
                        strData,
                        null);
    }
    public static void onRenderProcessGoneUnhandled(String pageUrl, String pageUrlPath) {
        MLog.i(TAG, "onRenderProcessGoneUnhandled, pageUrl: %s, pageUrlPath: %s", pageUrl, pageUrlPath);
        // The full URL is sent as data, while the URL path and the fixed type and webview_type
        // values are sent as tags.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("page_url", pageUrl);
        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("page_url_path", pageUrlPath);
        tagMap.put("type", "unhandled");
        tagMap.put("webview_type", "meco");

        MLog.i(TAG, "onRenderProcessGoneUnhandled, doReport: tags %s, data %s", tagMap, dataMap);
        ReportMgr.getInstance()
                .getReporter()
                .reportKV(
                        10941,
                        tagMap,
                        dataMap,
                        null);
    }

    public static void reportKV(int groupId, Map<String, String> tagData,
                                Map<String, String> strData, Map<String, Long> longMap) {
        MLog.i(TAG, "reportKV, groupID: %d, tagData: %s, strData: %s, longMap: %s", groupId, tagData, strData, longMap);
        // A null tag map is forwarded as null without the version. A non-null map is changed in
        // place, so the caller's map gains core_version and must accept put.
        if (null != tagData) {
            tagData.put("core_version", MecoCoreManager.getInstance().getCoreVersion());
        }
        ReportMgr.getInstance()
                .getReporter()
                .reportKV(groupId, tagData, strData, longMap);
    }

    public static void reportPMM(int pmmGroupId, Map<String, String> tagData,
                                 Map<String, String> strData, Map<String, Long> longMap) {
        MLog.i(TAG, "reportPMM, pmmGroupId: %d, tagData: %s, strData: %s, longMap: %s", pmmGroupId, tagData, strData, longMap);
        // core_version is inserted in place here exactly as in reportKV.
        if (null != tagData) {
            tagData.put("core_version", MecoCoreManager.getInstance().getCoreVersion());
        }
        ReportMgr.getInstance()
                .getReporter()
                .reportPMM(pmmGroupId, tagData, strData, longMap);
    }

    public static void onPostMecoLoadInfo(Map<String, Object> info) {
        MLog.i(TAG, "onPostMecoLoadInfo, info:%s", info);
        // getDependencies() is not null-checked here, so dependencies must be set before this is
        // called.
        MecoCoreManager.getInstance().getDependencies().getHostDelegate().a(info);
    }

    public static void onRenderProcessStuck(final String url, final String task, final int pid, final int setDuration, final int actualDuration) {
        MLog.i(TAG, "onRenderProcessStuck, url: %s, task: %s, pid: %d, setDuration: %d, actualDuration: %d", url, task, pid, setDuration, actualDuration);

        // onRenderProcessRecover makes this same first call with false instead of true and passes
        // none of the details.
        b_2.a(true);
        b_2.a(url);
        b_2.b(task);
        b_2.a(pid);
        b_2.b(setDuration);
        b_2.c(actualDuration);
    }

    public static void onRenderProcessRecover() {
        MLog.i(TAG, "onRenderProcessRecover");

        b_2.a(false);
    }

    public static boolean isAppForeground() {
        // Like onPostMecoLoadInfo, this needs dependencies set, since getDependencies() is
        // dereferenced directly.
        boolean isFore = MecoCoreManager.getInstance().getDependencies().getHostDelegate().a();
        MLog.i(TAG, "isAppForeground, foreground: %b", isFore);

        return isFore;
    }

    public static void logHandledThrowable(Throwable t) {
        com.android.a.a.a.a_2 reporter = ExceptionReporter.get();
        // Unlike the value getters, a missing reporter is tolerated, and the throwable is then
        // dropped.
        if (null != reporter) {
            reporter.a(t);
        }
    }

    public static boolean isProcessStartByUser() {
        // Defaults to true. If the host lookup throws an Exception, including one from missing
        // dependencies, the default is returned; Errors still propagate.
        boolean isStartByUser = true;
        try {
            isStartByUser = MecoCoreManager.getInstance().getDependencies().getHostDelegate().c();
            MLog.i(TAG, "isProcessStartByUser, startByUser: %b", isStartByUser);

        } catch (Exception e) {
            MLog.e(TAG, "isProcessStartByUser, e:", e);
        }
        return isStartByUser;
    }

    public static void onRenderLongTask(String url, String key,
                                        String longtaskData, long longtasBeginTime,
                                        long timeCost, long timestamp, boolean isOverClock) {
        MecoRenderLongTaskManager.getInstance().onRenderLongTask(url, key, longtaskData, longtasBeginTime, timeCost, timestamp, isOverClock);
    }

    public static void reportStaticResourceLoadMetrics(String url, Map<String, Long> extraDataMap, String startTime, String endTime, String tabInfo) {
        // The url, start time, end time and tab info are passed in that order through chained
        // calls. extraDataMap is attached to the built object before it goes to the reporter.
        com.android.a.a.c.b_2 metricBuilder = new com.android.a.a.c.b_2.a_2()
                .a(url)
                .b(startTime)
                .c(endTime)
                .d(tabInfo)
                .a();

        metricBuilder.a(extraDataMap);
        ReportMgr.getInstance()
                .getReporter()
                .a(metricBuilder);
    }

}
