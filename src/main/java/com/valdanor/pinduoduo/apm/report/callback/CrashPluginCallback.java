/*
 * Configures crash, ANR and process-exit reporting through default methods that an implementation
 * overrides selectively. Most defaults turn features off or return empty strings or null, and only
 * crash and ANR reporting default to on. Two defaults do real work. reportLaunchUsage throttles a
 * launch report using a seconds timestamp kept in shared preferences. scheduleReportTimeoutExit
 * arms a delayed exit of the whole runtime. getExtraInfo and getLimitForType derive their values
 * from another default or from the argument.
 */
package com.valdanor.pinduoduo.apm.report.callback;

import android.app.ApplicationExitInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCauseConfig;
import com.valdanor.pinduoduo.apm.anr.cause.parser.MsgLogCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.PendingMsgCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.ThreadStackCauseParser;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.TextSink;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.ReportParams;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtil;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.processexit.ExitFilterConfig;
import com.valdanor.pinduoduo.apm.crash.processexit.ProcessExitHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public interface CrashPluginCallback {
    /**
     * The identity getters return empty strings rather than null, so default callers get a usable
     * but blank value.
     */
    default String getAppVersion() {
        return "";
    }

    default String getProcessName() {
        return "";
    }

    default String getUserId() {
        return "";
    }

    default String getChannel() {
        return "";
    }

    default void onProcessExit(ApplicationExitInfo applicationExitInfo) {}

    /**
     * The three cause parsers default to null, meaning no parser is supplied, and callers must
     * check before use.
     */
    default MsgLogCauseParser getMsgLogCauseParser() {
        return null;
    }

    default PendingMsgCauseParser getPendingMsgCauseParser() {
        return null;
    }

    default ThreadStackCauseParser getThreadStackCauseParser() {
        return null;
    }

    default boolean shouldUpload() {
        return false;
    }

    default boolean isCrashReportEnabled() {
        return true;
    }

    default boolean isAnrReportEnabled() {
        return true;
    }

    default boolean isCrashHandlingEnabled() {
        return false;
    }

    /**
     * This timeout is in milliseconds, 12000 by default, unlike the second-based startup interval
     * and report duration below.
     */
    default long getReportTimeoutMs() {
        return 12000L;
    }

    default boolean isForceReport() {
        return false;
    }

    default boolean isStartupReportEnabled() {
        return false;
    }

    default long getStartUpIntervalSec() {
        return 0L;
    }

    default boolean isThreadDumpEnabled() {
        return false;
    }

    default boolean isMemoryInfoEnabled() {
        return false;
    }

    default boolean isFileAttachEnabled() {
        return false;
    }

    default boolean isDumpEnabled() {
        return false;
    }

    default boolean isScreenshotEnabled() {
        return false;
    }

    default boolean isSysLogEnabled() {
        return false;
    }

    default boolean isLogUploadEnabled() {
        return false;
    }

    default boolean isNetworkInfoEnabled() {
        return false;
    }

    default boolean isOomEnabled() {
        return false;
    }

    default boolean isAnrTraceEnabled() {
        return false;
    }

    default boolean isSilentMode() {
        return false;
    }

    default int getMaxRecordCount() {
        return 100;
    }

    default long getMaxReportDurationSec() {
        return 30L;
    }

    default boolean isMultiProcessEnabled() {
        return false;
    }

    default boolean isRootCheckEnabled() {
        return false;
    }

    default boolean isTombstoneEnabled() {
        return false;
    }

    default boolean isBatteryInfoEnabled() {
        return false;
    }

    default void onCollectExtra(LinkedHashMap<String, String> normalMap, LinkedHashMap<String, String> fileMap) {}

    default void onCollectCustomInfo(Map<String, String> customMap, Map<String, Long> markMap) {}

    default Map<String, String> getCustomInfo(int scene) {
        return null;
    }

    /**
     * Extra info for a report of the given scene (1 crash, 2 ANR, 3 process exit): the custom
     * info of that scene. Callers must handle null.
     */
    default Map<String, String> getExtraInfo(int scene) {
        return getCustomInfo(scene);
    }

    /**
     * Filters for process-exit reports; null reports every exit.
     */
    default ExitFilterConfig getExitFilterConfig() {
        return null;
    }

    default boolean isExitReasonProcessEnabled() {
        return false;
    }

    default void onForegroundChanged(boolean isForeground, boolean isLaunchCrash) {}

    default boolean shouldSkipCrash(ExceptionBean bean) {
        return false;
    }

    default boolean shouldIgnoreThread(String threadName) {
        return false;
    }

    default void onRuntimeMemoryInfo(MemoryUtil.RuntimeMemoryInfo runtimeMemoryInfo) {}

    /**
     * Builds a new AnrCauseConfig on each call, so callers do not share one instance through this
     * default.
     */
    default AnrCauseConfig getAnrCauseConfig() {
        return new AnrCauseConfig();
    }

    default TextSink getReportConfig() {
        return null;
    }

    /**
     * Type 4 gets a limit of 3 and every other type gets 100; for example getLimitForType(2)
     * returns 100.
     */
    default int getLimitForType(int anrType) {
        return anrType == 4 ? 3 : 100;
    }

    default long getIntervalForType(int type) {
        return 0L;
    }

    default void onCrashReported() {}

    // Reports the launch at most once per getStartUpIntervalSec() seconds.
    default void reportLaunchUsage(String eventName, boolean isCrash) {
        ApmEnvironment environment = ApmContext.getInstance().getEnvironment();
        // The stored time is in seconds, matching the division of the environment's millisecond
        // clock below.
        long lastReportTime = ApmContext.getInstance().getSharedPreferences().getLong("lastStartUpReportTime", 0L);
        // Skips while fewer seconds than the interval have passed. With an interval of 3600, a
        // stored 1000000 and a current 1002000, 2000 < 3600, so nothing is sent. With the default
        // interval of 0, the check blocks only if the clock reads earlier than the stored time.
        if (environment.getCurrentTimeMillis() / 1000L - lastReportTime < getStartUpIntervalSec()) {
            ApmLogger.debug("Papm.Crash.Plugin.Callback", "startUp report too frequent, return.");
            return;
        }
        Map<String, String> extraInfo = ReportParams.buildCommonParams();
        Map<String, String> tags = ReportParams.buildPhoneParams();
        // The launch type goes into both maps, under launch_type in the extra info and under
        // t_launch_type in the tags.
        SafeCollections.put(extraInfo, "launch_type", eventName);
        SafeCollections.put(tags, "t_launch_type", eventName);
        environment.onReport(10332L, tags, extraInfo, null, isCrash);
        ApmLogger.debug("Papm.Crash.Plugin.Callback", "reportUsageInfo");
        // The timestamp is saved only after onReport returns, and apply writes it to disk
        // asynchronously. A process that dies right away may therefore report again on the next
        // launch.
        ApmContext.getInstance().getSharedPreferences().edit().putLong("lastStartUpReportTime", environment.getCurrentTimeMillis() / 1000L).apply();
    }

    default void scheduleReportTimeoutExit(Service handlerThread) {
        // The task exits the runtime with status 0 after 5000 ms. This method keeps no handle to
        // cancel it.
        ApmThreadManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApmLogger.debug("Papm.Crash.Plugin.Callback", "report not succeed, exit report process!");
                SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
            }
        }, 5000L);
    }

    default ProcessExitHandler createProcessExitHandler() {
        return null;
    }

    default boolean isBackgroundCrashEnabled() {
        return false;
    }

    /**
     * The default only logs a debug line, so nothing is reported in the background unless an
     * implementation overrides it.
     */
    default void onBackgroundReport(Context context, Intent intent){
        ApmLogger.debug("Papm.Crash.Plugin.Callback","un-implement background crash report method!");
    }

    default void onExtraInfo(int type,LinkedHashMap<String,String> state,LinkedHashMap<String,String> fileList){}

    /**
     * Null by default, meaning no event listener is attached; callers must check before
     * dispatching events.
     */
    default ApmEventListener getEventListener() {
        return null;
    }
}
