/*
 * Builds tag, long and extra maps for native-library events and sends each one through the shared
 * event tracker with a numeric event id. report() sends a ReportEvent by its result type. Types
 * 1–3 go to SoLoaderReporter, type 4 is sent after a delay, types 5 and 6 go straight out, and
 * type 7 is sent once per library and status. The typed report methods fill their maps and pass
 * through sendEventBasic or sendEventWithTiming to sendEventInternal. sendEventInternal adds the
 * build code and sends the event. The two static sets are the only state shared across calls, and
 * they last for the whole process.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.os.Looper;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessState;
import com.melvetor.android.common.build.SoBuildInfo;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.so_loader.report.ReportEvent;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class SoMonitorReporter {
    private static final String TAG = "Pdd.SoMonitor";

    /**
     * Names of libraries whose status is already reported. The sets are never cleared, and
     * CopyOnWriteArraySet keeps add atomic across threads.
     */
    private static final Set<String> successReported = new CopyOnWriteArraySet<>();
    private static final Set<String> failReported = new CopyOnWriteArraySet<>();

    public static void report(ReportEvent report) {
        // Any result type outside 1–7 is only logged, and no event is sent.
        switch (report.getResultType()) {
            case 1:
                SoLoaderReporter.getInstance().onSoLoaded(report);
                break;
            case 2:
                SoLoaderReporter.getInstance().onSoError(report);
                break;
            case 3:
                SoLoaderReporter.getInstance().onSoFinished(report);
                break;
            case 4:
                reportDelayed(report);
                break;
            case 5:
                // Types 5 and 6 send the event's own maps unchanged, under two different event
                // ids.
                sendEventWithTiming(report.getStringParams(), report.getLongParams(), report.getErrorParams(), 91471);
                break;
            case 6:
                sendEventWithTiming(report.getStringParams(), report.getLongParams(), report.getErrorParams(), 91482);
                break;
            case 7:
                reportSoStatus(report);
                break;
            default:
                Logger2.error(TAG, "onReport soName: " + report.getSoName() + ", unknown type: " + report.getResultType());
                break;
        }
    }

    // each so name is reported at most once per status
    private static void reportSoStatus(ReportEvent report) {
        String soName = SafeCollections.get(report.getStringParams(), "so_name");
        if (TextUtils.isEmpty(soName)) {
            return;
        }
        // Only the statuses success and fail are sent. Any other value, or no status at all, is
        // dropped silently.
        String status = SafeCollections.get(report.getStringParams(), "status");
        if (TextUtils.equals("success", status)) {
            // add returns false for a name already in the set, so a second success report for the
            // same library sends nothing, while its first fail report still goes out.
            if (successReported.add(soName)) {
                sendEventInternal(report.getStringParams(), report.getLongParams(), report.getErrorParams(), 91471, false);
            }
        } else if (TextUtils.equals("fail", status)) {
            if (failReported.add(soName)) {
                sendEventInternal(report.getStringParams(), report.getLongParams(), report.getErrorParams(), 91471, false);
            }
        }
    }

    /**
     * The int result is sent as its decimal string, so 0 becomes "0".
     */
    public static void reportSoMoveResult(int result, String soName, String componentId, String compVersion, String virtualVersion) {
        HashMap<String, String> tagsMap = new HashMap<>(4);
        SafeCollections.put(tagsMap, "type", "so_move_comp_result");
        SafeCollections.put(tagsMap, "result", String.valueOf(result));
        SafeCollections.put(tagsMap, "so_name", soName);

        HashMap<String, String> extrasMap = new HashMap<>(4);
        SafeCollections.put(extrasMap, "component_id", componentId);
        SafeCollections.put(extrasMap, "comp_version", compVersion);
        SafeCollections.put(extrasMap, "virtual_version", virtualVersion);

        sendEventBasic(tagsMap, extrasMap, 91370);
    }

    public static void reportReadyVersionBlock(String soName, String componentId) {
        HashMap<String, String> tags = new HashMap<>(4);
        SafeCollections.put(tags, "type", "so_ready_version_block");
        SafeCollections.put(tags, "so_name", soName);

        HashMap<String, String> extras = new HashMap<>(4);
        SafeCollections.put(extras, "component_id", componentId);
        sendEventBasic(tags, extras, 91370);
    }

    /**
     * result_version is added only for a non-empty fixVersion, so the start report, which passes
     * null, has no such field.
     */
    public static void reportSoAdvancedFix(String fixStatus, SoBuildInfo buildInfo, String expectVersion, String fixVersion) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "so_advanced_fix");
        SafeCollections.put(tagsMap, "fix_status", fixStatus);
        SafeCollections.put(tagsMap, "so_name", buildInfo.soName);
        SafeCollections.put(tagsMap, "local_version", buildInfo.version);
        SafeCollections.put(tagsMap, "target_version", expectVersion);

        HashMap<String, String> extraMap = new HashMap<>();
        SafeCollections.put(extraMap, "component_id", buildInfo.uniqueName);
        SafeCollections.put(extraMap, "virtual_version", buildInfo.virtualVersion);
        if (!TextUtils.isEmpty(fixVersion)) {
            SafeCollections.put(extraMap, "result_version", fixVersion);
        }

        sendEventBasic(tagsMap, extraMap, 91370);
    }

    public static void reportSoFetch(String soName, boolean isFetch, boolean result, long spendTime, long spendTimeCpu, String errMsg, DynamicSoErrorCode errorCode) {
        HashMap<String, String> tagsMap = new HashMap<>();
        // The same method reports both download and unzip, told apart by the type tag.
        SafeCollections.put(tagsMap, "type", isFetch ? "fetch" : "unzip");
        SafeCollections.put(tagsMap, "so_name", soName);
        SafeCollections.put(tagsMap, "success", String.valueOf(result));

        HashMap<String, Long> longMap = new HashMap<>();
        SafeCollections.put(longMap, "spend_time", spendTime);
        SafeCollections.put(longMap, "spend_time_cpu", spendTimeCpu);

        HashMap<String, String> extraMap = new HashMap<>();
        if (!TextUtils.isEmpty(errMsg)) {
            SafeCollections.put(extraMap, "err_msg", errMsg);
        }
        if (errorCode != null) {
            // error_code goes into the tags, not the extras, so it can be filtered alongside
            // so_name and success.
            SafeCollections.put(tagsMap, "error_code", String.valueOf(errorCode.getCode()));
        }
        sendEventWithTiming(tagsMap, longMap, extraMap, 91478);
    }

    public static void reportSingleUnzip(String soName, boolean result, boolean fromFetch, long spendTime, long spendTimeCpu,
                                         boolean secResult, String errMsg, String removeResult, DynamicSoErrorCode errorCode) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "single_unzip");
        SafeCollections.put(tagsMap, "so_name", soName);
        SafeCollections.put(tagsMap, "success", String.valueOf(result));
        SafeCollections.put(tagsMap, "success_in_mem", String.valueOf(secResult));
        // The from_init tag holds the fromFetch argument.
        SafeCollections.put(tagsMap, "from_init", String.valueOf(fromFetch));

        HashMap<String, Long> longMap = new HashMap<>();
        SafeCollections.put(longMap, "spend_time", spendTime);
        SafeCollections.put(longMap, "spend_time_cpu", spendTimeCpu);

        HashMap<String, String> extraMap = new HashMap<>();
        if (!TextUtils.isEmpty(errMsg)) {
            SafeCollections.put(extraMap, "err_msg", errMsg);
        }
        if (!TextUtils.isEmpty(removeResult)) {
            // 目前设置为固定true
            SafeCollections.put(tagsMap, "clear_cache", String.valueOf(true));
            SafeCollections.put(extraMap, "clear_cache_result", removeResult);
        }
        if (errorCode != null) {
            SafeCollections.put(tagsMap, "error_code", String.valueOf(errorCode.getCode()));
        }
        sendEventWithTiming(tagsMap, longMap, extraMap, 91478);
    }

    public static void reportMemSoUnpack(String soName, String result, String unpackErrMsg, String errMsg) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "mem_so_unpack");
        SafeCollections.put(tagsMap, "so_name", soName);
        SafeCollections.put(tagsMap, "status", result);
        // Takes the process name from ProcessState, while reportIllegalLoadSo and reportBlock take
        // it from FileUtils.
        SafeCollections.put(tagsMap, "process_name", ProcessState.processName);

        HashMap<String, String> extraMap = new HashMap<>();
        if (!TextUtils.isEmpty(errMsg)) {
            SafeCollections.put(extraMap, "err_msg", errMsg);
        }
        if (!TextUtils.isEmpty(unpackErrMsg)) {
            SafeCollections.put(extraMap, "unpack_err_msg", unpackErrMsg);
        }
        sendEventBasic(tagsMap, extraMap, 91471);
    }

    public static void reportIllegalLoadSo(String soName) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "illegal_load_so");
        SafeCollections.put(tagsMap, "so_name", soName);
        SafeCollections.put(tagsMap, "process_name", FileUtils.getProcessName());
        // Passes null extras, and the tracker builder receives that null unchanged.
        sendEventBasic(tagsMap, null, 91729);
    }

    public static void reportInvalidSoMd5(String soName, String md5DirName) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "invalid_so_md5");
        SafeCollections.put(tagsMap, "so_name", soName);
        HashMap<String, String> extraMap = new HashMap<>();
        SafeCollections.put(extraMap, "dir_name", md5DirName);
        sendEventBasic(tagsMap, extraMap, 91729);
    }

    public static void reportInvalidSoMd5Task(long spendTime, long validCount, long invalidCount) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "type", "invalid_so_md5_task");
        HashMap<String, Long> longMap = new HashMap<>();
        SafeCollections.put(longMap, "spend_time", spendTime);
        // validCount is sent as check_count and invalidCount as delete_count.
        SafeCollections.put(longMap, "check_count", validCount);
        SafeCollections.put(longMap, "delete_count", invalidCount);
        sendEventWithTiming(tagsMap, longMap, null, 91729);
    }

    public static void reportDelBigVersion(String componentId, String compVersion, String buildInCompVersion,
                                           String compVVersion, String buildInVVersion) {
        // With either version null, nothing is sent. Null component id or virtual versions are
        // still passed to put.
        if (compVersion == null || buildInCompVersion == null) {
            return;
        }
        HashMap<String, String> tagMap = new HashMap<>();
        SafeCollections.put(tagMap, "eventType", "opt_del_big_version");
        SafeCollections.put(tagMap, "componentId", componentId);
        SafeCollections.put(tagMap, "isSo", "true");

        HashMap<String, String> extraMap = new HashMap<>();
        SafeCollections.put(extraMap, "comp_version", compVersion);
        SafeCollections.put(extraMap, "comp_v_version", compVVersion);
        SafeCollections.put(extraMap, "build_in_version", buildInCompVersion);
        SafeCollections.put(extraMap, "build_in_v_version", buildInVVersion);
        sendEventBasic(tagMap, extraMap, 91360);
    }

    private static void sendEventBasic(Map<String, String> tagsMap, Map<String, String> extraMap, long id) {
        sendEventWithTiming(tagsMap, null, extraMap, id);
    }

    private static void sendEventWithTiming(Map<String, String> tagsMap, Map<String, Long> longMap, Map<String, String> extraMap, long id) {
        sendEventInternal(tagsMap, longMap, extraMap, id, false);
    }

    private static void sendEventInternal(Map<String, String> tagsMap, Map<String, Long> longMap, Map<String, String> extraMap, long id, boolean isSampled) {
        // Writes internal_version into the caller's map in place. Every map passed as tags must be
        // mutable, and report types 5–7 and 4 change the ReportEvent's own string params this way.
        SafeCollections.put(tagsMap, "internal_version", AppBuildConfig.buildCode);
        CustomReportParams.Builder builder = new CustomReportParams.Builder().setId(id).setTags(tagsMap).setLongFields(longMap).setExtras(extraMap);
        if (isSampled) {
            builder.markSampled();
        }
        CustomReportParams params = builder.build();
        EventTracker.getInstance().report(params);
    }

    public static void reportDelayed(final ReportEvent report) {
        // The main-thread flag is read on the calling thread. Inside the delayed task, the check
        // would see the handler thread instead.
        boolean isMainThread = isMainThread();
        Runnable task = () -> SoMonitorReporter.reportBlock(report, isMainThread);
        // Waits 30 * 1000 = 30000 ms on the shared Tool handler before sending.
        HandlerBuilder.shareHandler(ThreadBiz.Tool).postDelayed("SoMonitor#reportDynamicSoBlock", task, 30 * 1000L);
    }

    private static void reportBlock(ReportEvent report, boolean isMainThread) {
        // Adds process, thread and build-type fields to the event itself before sending it under
        // id 91415.
        report.putString("process_name", FileUtils.getProcessName());
        report.putString("main_thread", String.valueOf(isMainThread));
        report.putString("so_type_v2", String.valueOf(DynamicSoInitializer.getSoBuildType(report.getSoName())));
        sendEventWithTiming(report.getStringParams(), report.getLongParams(), report.getErrorParams(), 91415);
    }

    private static boolean isMainThread() {
        // Compares the main looper's thread with the current thread by identity.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
