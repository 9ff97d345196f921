/*
 * Holds process-wide patch helpers and the event reporting used around patch loading. loadPatch
 * decides whether to load a new version, drives EfixLoaderManager and reports begin, success,
 * failure or exception; the main process also reports the first load and the load costs. Process
 * identity is resolved once from the process name and cached in processName and mainProcess, which
 * hasPatchFiles and PatchPrefs depend on. All reporting funnels through reportToPmm into
 * EventTracker; reportEventSampled adds a per-process 20% draw made on first use.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.ProcessState;
import com.android.efix.AdapterHolder;
import com.android.efix.EfixLog;
import com.android.efix.EfixMmkv;
import com.android.efix.PatchRunningInfo;
import com.android.efix.SdkInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.app.ProcessNameUtil;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.volantis.report.PatchAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class EfixUtils {
    /**
     * False until getProcessTag has run; loadPatch reads it only after hasPatchFiles has called
     * getProcessTag.
     */
    static boolean mainProcess;
    /**
     * Cached result of resolveProcessTag; EfixReporter also sends it as the process field.
     */
    static String processName;
    /**
     * Null until the first sampled report, then fixed for the life of the process: true when the
     * draw is below 200 of 1000.
     */
    private static Boolean sampled;

    public static boolean isPatchActive() {
        return PatchRunningInfo.LOAD_PATCH_VERSION > 0 && TextUtils.equals(PatchRunningInfo.PATCH_TYPE, "efix");
    }

    /**
     * A version equal to the active one is skipped with only a log. Otherwise, if hasPatchFiles
     * allows it, the load is tried and reported. Any Throwable is reported as hotfix_exception and
     * logged, never rethrown.
     */
    static void loadPatch(Context context, long version) {
        try {
            if (isPatchActive() && version == PatchRunningInfo.LOAD_PATCH_VERSION) {
                Logger2.info("EfixUtils", "same version patch already apply");
            } else if (hasPatchFiles(context)) {
                reportEventMap("hotfix_begin", version, null);
                boolean tryLoadNewPatch = EfixLoaderManager.getInstance(context).tryLoadNewPatch(version);
                // First-load and cost reports go out only from the main process and only when the
                // new patch loaded.
                if (tryLoadNewPatch && mainProcess) {
                    reportFirstLoad();
                    reportLoadStats("first_load_cost", 4, version);
                }
                reportEventMap(tryLoadNewPatch ? "hotfix_suc" : "hotfix_fail", version, null);
                EfixLog.init();
            }
        } catch (Throwable th) {
            reportEventMap("hotfix_exception", version, null);
            Logger2.error("EfixUtils", "hotfix exception %s, %s.", th.getMessage(), Log.getStackTraceString(th));
        }
    }

    private static boolean hasPatchFiles(Context context) {
        // Called first so that mainProcess is set. The main process always proceeds; any other
        // process needs either the shared sub-process file or the file for its own tag to exist.
        String processTag = getProcessTag(context);
        if (mainProcess) {
            return true;
        }
        StorageHelper storageHelper = new StorageHelper(context);
        if (storageHelper.getSubAvailableFile().exists() || storageHelper.getSpecifyAvailableFile(processTag).exists()) {
            return true;
        }
        return false;
    }

    static String getProcessTag(Context context) {
        if (processName == null) {
            processName = resolveProcessTag(context);
            mainProcess = "main".equals(processName);
        }
        return processName;
    }

    // "main" for the main process, the suffix after ':' for sub-processes, otherwise "unknown"
    private static String resolveProcessTag(Context context) {
        String currentName = ProcessNameUtil.currentProcessName();
        if (TextUtils.isEmpty(currentName)) {
            return "unknown";
        }
        if (TextUtils.equals(currentName, context.getPackageName())) {
            return "main";
        }
        // Example: com.example.app:push splits into two parts and gives "push";
        // com.example.app:a:b gives three parts and so "unknown".
        String[] split = currentName.split(":");
        if (split.length != 2 || TextUtils.isEmpty(split[1])) {
            return "unknown";
        }
        return split[1];
    }

    /**
     * Goes out unsampled, with the patch load time as the report id.
     */
    public static void reportEventWithTag(String eventName, long patchVersion, String tagKey, String tagValue) {
        Map extras = new HashMap();
        extras.put(tagKey, tagValue);
        reportEventMap(eventName, patchVersion, extras);
    }

    /**
     * Not sampled despite the plain name; it uses the load time as the id and no long fields.
     */
    public static void reportEventMap(String eventName, long patchVersion, Map<String, String> extras) {
        reportEventNoSampleMap(eventName, patchVersion, extras, null);
    }

    /**
     * The 20% draw is made once per process, so either every sampled event from this process is
     * sent or none is; rejected events are only logged.
     */
    public static void reportEventSampled(String eventName, long patchVersion, Map<String, String> extras, Map<String, Long> longFields) {
        if (sampled == null) {
            sampled = Boolean.valueOf(new Random().nextInt(1000) < 200);
        }
        if (sampled.booleanValue()) {
            reportEventNoSampleMap(eventName, patchVersion, extras, longFields);
            return;
        }
        Logger2.info("EfixUtils", "sample reject reportToPmm event: %s, %s, %s, %s.", eventName, Long.valueOf(patchVersion), String.valueOf(extras), String.valueOf(longFields));
    }

    /**
     * Unsampled; uses the patch version instead of the load time as the id, with no long fields.
     */
    public static void reportEvent(String eventName, long patchVersion) {
        reportEventNoSample(eventName, patchVersion, null);
    }

    public static void reportEventNoSampleTagged(String eventName, long patchVersion, String tagKey, String tagValue) {
        Map extras = new HashMap();
        extras.put(tagKey, tagValue);
        reportEventNoSample(eventName, patchVersion, extras);
    }

    public static void reportEventNoSample(String eventName, long patchVersion, Map<String, String> extras) {
        reportToPmm(false, eventName, patchVersion, extras, null);
    }

    public static void reportEventNoSampleMap(String eventName, long patchVersion, Map<String, String> extras, Map<String, Long> longFields) {
        reportToPmm(true, eventName, patchVersion, extras, longFields);
    }

    /**
     * useLoadTime selects the id: the load time for the map paths, or the patch version for
     * reportEventNoSample.
     */
    private static void reportToPmm(boolean useLoadTime, String eventName, long patchVersion, Map<String, String> extras, Map<String, Long> longFields) {
        Logger2.info("EfixUtils", "reportToPmm event: %s, %s, %s, %s.", eventName, Long.valueOf(patchVersion), String.valueOf(extras), String.valueOf(longFields));
        // Tags carry the event, version and SDK version; extras and longFields pass through as
        // given, null included.
        Map tags = new HashMap();
        tags.put("custom_event", eventName);
        tags.put("custom_patch_version", String.valueOf(patchVersion));
        tags.put("custom_os_v", SdkInfo.SDK_VERSION);
        long loadTime = useLoadTime ? AdapterHolder.getPatchInfo().getLoadTime() : AdapterHolder.getPatchInfo().getPatchVersion();
        CustomReportParams params = new CustomReportParams.Builder().setId(loadTime).setTags(tags).setExtras(extras).setLongFields(longFields).setFloatFields(null).build();
        EventTracker.getInstance().track(params);
    }

    public static void reportLoadStats(String eventName, int mode, long patchVersion) {
        // Skipped until PatchState has a positive loadCostTime. new_thread is added only when
        // newThreadCostTime is positive.
        if (PatchState.INSTANCE.loadCostTime > 0) {
            Map extras = new HashMap();
            extras.put("mode", String.valueOf(mode));
            Map longFields = new HashMap();
            // All values are read from the shared PatchState singleton at call time, so they
            // reflect whatever load last filled it.
            longFields.put("cost_time", Long.valueOf(PatchState.INSTANCE.loadCostTime));
            longFields.put("class_loader", Long.valueOf(PatchState.INSTANCE.classLoaderCostTime));
            longFields.put("new_patch_info_class", Long.valueOf(PatchState.INSTANCE.parseInfoCostTime));
            if (PatchState.INSTANCE.newThreadCostTime > 0) {
                longFields.put("new_thread", Long.valueOf(PatchState.INSTANCE.newThreadCostTime));
            }
            reportEventSampled(eventName, patchVersion, extras, longFields);
        }
    }

    /**
     * Both the type and the version are set, so isPatchActive becomes true for version > 0.
     */
    public static void setLoadedVersion(long version) {
        PatchRunningInfo.PATCH_TYPE = "efix";
        PatchRunningInfo.LOAD_PATCH_VERSION = version;
        // The adapter callback runs after both fields are set, so isPatchActive is already true
        // inside it for a positive version.
        AdapterHolder.getAdapter().onPatchLoaded("efix", version, PatchRunningInfo.GRAY_VERSION_CODE);
    }

    /**
     * Reports each version's first-load outcome only once, using a per-version flag in EfixMmkv.
     * When no patch is active, the version stored under last_load_failed_v is reported as a
     * failure instead; the default 0 means there is none.
     */
    public static void reportFirstLoad() {
        if (isPatchActive()) {
            if (!EfixMmkv.hasRecordedLoad(PatchRunningInfo.LOAD_PATCH_VERSION)) {
                EfixPatchManager.getInstance(PddActivityThread.getApplication()).reportAction(PatchAction.LoadOk, PatchRunningInfo.LOAD_PATCH_VERSION);
                reportEventMap("first_load_suc", PatchRunningInfo.LOAD_PATCH_VERSION, null);
                EfixMmkv.setRecordedLoad(PatchRunningInfo.LOAD_PATCH_VERSION);
            }
        } else {
            long failedVersion = EfixMmkv.getStore().getLong("last_load_failed_v", 0);
            if (failedVersion > 0 && !EfixMmkv.hasRecordedLoad(failedVersion)) {
                EfixPatchManager.getInstance(PddActivityThread.getApplication()).reportAction(PatchAction.LoadFail, failedVersion);
                reportEventMap("first_load_fail", failedVersion, null);
                EfixMmkv.setRecordedLoad(failedVersion);
            }
        }
    }

    public static void reportPreloadDex(String eventName, long costTime) {
        String expTag = RemoteConfig.instance().getExpTag("exp_preload_dex_when_startup_71500");
        // Sent only when the remote experiment tag is non-empty, and the tag goes out as vid.
        if (!TextUtils.isEmpty(expTag)) {
            Map extras = new HashMap();
            extras.put("vid", expTag);
            Map longFields = new HashMap();
            longFields.put("cost_time", Long.valueOf(costTime));
            reportEventNoSampleMap(eventName, PatchRunningInfo.LOAD_PATCH_VERSION, extras, longFields);
        }
    }

    /**
     * Milliseconds since process start: from API 24 (N) based on the system-recorded start time,
     * before that on the app's own recorded start millis.
     */
    public static long getProcessUptime() {
        long uptime;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uptime = elapsedRealtime - android.os.Process.getStartElapsedRealtime();
        } else {
            uptime = elapsedRealtime - ProcessState.appStartMillis;
        }
        return uptime;
    }

    public static String getPageName() {
        String pageName = AdapterHolder.getAdapter().getPageName();
        // Never empty: a null or empty page name becomes "unknown".
        return TextUtils.isEmpty(pageName) ? "unknown" : pageName;
    }
}
