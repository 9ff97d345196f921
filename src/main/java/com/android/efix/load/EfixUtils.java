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

/**
 * processName and mainProcess are filled lazily by getProcessTag. mainProcess reads false until
 * that has run.
 */
public class EfixUtils {
    static boolean mainProcess;
    static String processName;
    private static Boolean sampled;

    /**
     * Active only when the loaded version is positive and the type is "efix".
     */
    public static boolean isPatchActive() {
        return PatchRunningInfo.LOAD_PATCH_VERSION > 0 && TextUtils.equals(PatchRunningInfo.PATCH_TYPE, "efix");
    }

    /**
     * Skips reloading a version that is already active. Any throwable is reported as
     * hotfix_exception and not rethrown.
     */
    static void loadPatch(Context context, long j) {
        try {
            if (isPatchActive() && j == PatchRunningInfo.LOAD_PATCH_VERSION) {
                Logger2.info("EfixUtils", "same version patch already apply");
            } else if (hasPatchFiles(context)) {
                reportEventMap("hotfix_begin", j, null);
                boolean tryLoadNewPatch = EfixLoaderManager.getInstance(context).tryLoadNewPatch(j);
                // First-load reports are sent only from the main process.
                if (tryLoadNewPatch && mainProcess) {
                    reportFirstLoad();
                    reportLoadStats("first_load_cost", 4, j);
                }
                reportEventMap(tryLoadNewPatch ? "hotfix_suc" : "hotfix_fail", j, null);
                EfixLog.init();
            }
        } catch (Throwable th) {
            reportEventMap("hotfix_exception", j, null);
            Logger2.error("EfixUtils", "hotfix exception %s, %s.", th.getMessage(), Log.getStackTraceString(th));
        }
    }

    private static boolean hasPatchFiles(Context context) {
        // This must run first, because mainProcess is set only by it.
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
        String[] split = currentName.split(":");
        if (split.length != 2 || TextUtils.isEmpty(split[1])) {
            return "unknown";
        }
        return split[1];
    }

    public static void reportEventWithTag(String str, long j, String str2, String str3) {
        Map hashMap = new HashMap();
        hashMap.put(str2, str3);
        reportEventMap(str, j, hashMap);
    }

    public static void reportEventMap(String str, long j, Map<String, String> map) {
        reportEventNoSampleMap(str, j, map, null);
    }

    public static void reportEventSampled(String str, long j, Map<String, String> map, Map<String, Long> map2) {
        // Decided once per process: about 200 in 1000 processes send, the rest only log.
        if (sampled == null) {
            sampled = Boolean.valueOf(new Random().nextInt(1000) < 200);
        }
        if (sampled.booleanValue()) {
            reportEventNoSampleMap(str, j, map, map2);
            return;
        }
        String str2 = "EfixUtils";
        String str3 = "sample reject reportToPmm event: %s, %s, %s, %s.";
        Object[] objArr = new Object[4];
        objArr[0] = str;
        objArr[1] = Long.valueOf(j);
        objArr[2] = String.valueOf(map);
        objArr[3] = String.valueOf(map2);
        Logger2.info(str2, str3, objArr);
    }

    public static void reportEvent(String str, long j) {
        reportEventNoSample(str, j, null);
    }

    public static void reportEventNoSampleTagged(String str, long j, String str2, String str3) {
        Map hashMap = new HashMap();
        hashMap.put(str2, str3);
        reportEventNoSample(str, j, hashMap);
    }

    public static void reportEventNoSample(String str, long j, Map<String, String> map) {
        reportToPmm(false, str, j, map, null);
    }

    public static void reportEventNoSampleMap(String str, long j, Map<String, String> map, Map<String, Long> map2) {
        reportToPmm(true, str, j, map, map2);
    }

    /**
     * z selects the id: the load time for the map paths, or the patch version for
     * reportEventNoSample.
     */
    private static void reportToPmm(boolean z, String str, long j, Map<String, String> map, Map<String, Long> map2) {
        Logger2.info("EfixUtils", "reportToPmm event: %s, %s, %s, %s.", str, Long.valueOf(j), String.valueOf(map), String.valueOf(map2));
        Map hashMap = new HashMap();
        hashMap.put("custom_event", str);
        hashMap.put("custom_patch_version", String.valueOf(j));
        hashMap.put("custom_os_v", SdkInfo.SDK_VERSION);
        long loadTime = z ? AdapterHolder.getPatchInfo().getLoadTime() : AdapterHolder.getPatchInfo().getPatchVersion();
        CustomReportParams params = new CustomReportParams.Builder().setId(loadTime).setTags(hashMap).setExtras(map).setLongFields(map2).setFloatFields(null).build();
        EventTracker.getInstance().track(params);
    }

    public static void reportLoadStats(String str, int i, long j) {
        // Skipped until PatchState has a positive startTime. new_thread is added only when
        // elapsedTime is positive.
        if (PatchState.INSTANCE.startTime > 0) {
            Map hashMap = new HashMap();
            hashMap.put("mode", String.valueOf(i));
            Map hashMap2 = new HashMap();
            hashMap2.put("cost_time", Long.valueOf(PatchState.INSTANCE.startTime));
            hashMap2.put("class_loader", Long.valueOf(PatchState.INSTANCE.preloadTime));
            hashMap2.put("new_patch_info_class", Long.valueOf(PatchState.INSTANCE.loadTime));
            if (PatchState.INSTANCE.elapsedTime > 0) {
                hashMap2.put("new_thread", Long.valueOf(PatchState.INSTANCE.elapsedTime));
            }
            reportEventSampled(str, j, hashMap, hashMap2);
        }
    }

    /**
     * Both the type and the version are set, so isPatchActive becomes true for j > 0.
     */
    public static void setLoadedVersion(long j) {
        PatchRunningInfo.PATCH_TYPE = "efix";
        PatchRunningInfo.LOAD_PATCH_VERSION = j;
        AdapterHolder.getAdapter().onPatchLoaded("efix", j, PatchRunningInfo.GRAY_VERSION_CODE);
    }

    /**
     * Each version is reported at most once, guarded by EfixMmkv. Failed loads are read from
     * last_load_failed_v, where 0 means none.
     */
    public static void reportFirstLoad() {
        if (isPatchActive()) {
            if (!EfixMmkv.hasRecordedLoad(PatchRunningInfo.LOAD_PATCH_VERSION)) {
                EfixPatchManager.getInstance(PddActivityThread.getApplication()).reportAction(PatchAction.LoadOk, PatchRunningInfo.LOAD_PATCH_VERSION);
                reportEventMap("first_load_suc", PatchRunningInfo.LOAD_PATCH_VERSION, null);
                EfixMmkv.setRecordedLoad(PatchRunningInfo.LOAD_PATCH_VERSION);
            }
        } else {
            long j = EfixMmkv.getStore().getLong("last_load_failed_v", 0);
            if (j > 0 && !EfixMmkv.hasRecordedLoad(j)) {
                EfixPatchManager.getInstance(PddActivityThread.getApplication()).reportAction(PatchAction.LoadFail, j);
                reportEventMap("first_load_fail", j, null);
                EfixMmkv.setRecordedLoad(j);
            }
        }
    }

    public static void reportPreloadDex(String str, long j) {
        // Sent only when the experiment tag is non-empty, as vid.
        String expTag = RemoteConfig.instance().getExpTag("exp_preload_dex_when_startup_71500");
        if (!TextUtils.isEmpty(expTag)) {
            Map hashMap = new HashMap();
            hashMap.put("vid", expTag);
            Map hashMap2 = new HashMap();
            hashMap2.put("cost_time", Long.valueOf(j));
            reportEventNoSampleMap(str, PatchRunningInfo.LOAD_PATCH_VERSION, hashMap, hashMap2);
        }
    }

    /**
     * API 24+ uses the platform process start time; older releases use
     * ProcessState.appStartMillis.
     */
    public static long getProcessUptime() {
        long j;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= 24) {
            j = elapsedRealtime - android.os.Process.getStartElapsedRealtime();
        } else {
            j = elapsedRealtime - ProcessState.appStartMillis;
        }
        return j;
    }

    /**
     * A null or empty page name is reported as "unknown".
     */
    public static String getPageName() {
        String pageName = AdapterHolder.getAdapter().getPageName();
        return TextUtils.isEmpty(pageName) ? "unknown" : pageName;
    }
}
