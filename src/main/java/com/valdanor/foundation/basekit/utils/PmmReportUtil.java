/*
 * Builds custom metric reports and hands each to a shared callback dispatcher. Three generic
 * methods differ in which value maps they attach: string extras, float fields, or string, long and
 * float maps together. The push, upgrade and camera helpers fill tag and extra maps and then call
 * reportEvent or reportFullEvent with fixed group ids. Each generic method logs its input before
 * building the report.
 */
package com.valdanor.foundation.basekit.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.service.CallbackDispatcher;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.util.HashMap;
import java.util.Map;

public class PmmReportUtil {

    public static void reportEvent(int groupId, Map<String, String> tagsMap, Map<String, String> extrasMap) {
        // The log is written before platform is added, so the logged extras do not show that
        // entry.
        PLog.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap:" + tagsMap + ", extrasMap:" + extrasMap);
        // Writes into the caller's own map, so the caller sees platform=Android in it afterwards.
        SafeCollections.put(extrasMap, "platform", "Android");
        CustomReportParams params = new CustomReportParams.Builder()
                .setExtras(extrasMap)
                .setTags(tagsMap)
                .setId(groupId)
                .build();
        CallbackDispatcher.getInstance().dispatch(params);
    }
    
    /**
     * Unlike reportEvent, this sets no string extras and adds no platform entry.
     */
    public static void reportFloatEvent(int groupId, Map<String, String> tagsMap, Map<String, Float> floatMap) {
        PLog.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap: " + tagsMap + ", floatMap: " + floatMap);
        CustomReportParams params = new CustomReportParams.Builder()
                .setFloatFields(floatMap)
                .setTags(tagsMap)
                .setId(groupId)
                .build();
        CallbackDispatcher.getInstance().dispatch(params);
    }

    /**
     * Takes a long group id, unlike the int ids of the other two; all four maps are passed through
     * unchanged.
     */
    public static void reportFullEvent(long groupId, Map<String, String> tagsMap,
                                       Map<String, String> extrasMap,
                                       Map<String, Long> longMap,
                                       Map<String, Float> floatMap) {
        PLog.i("PmmReportUtil", "groupId:" + groupId + ", tagsMap:" + tagsMap + ", extrasMap:" + extrasMap + ", longMap:" + longMap + ", floatMap:" + floatMap);
        CustomReportParams params = new CustomReportParams.Builder()
                .setExtras(extrasMap)
                .setTags(tagsMap)
                .setFloatFields(floatMap)
                .setLongFields(longMap)
                .setId(groupId)
                .build();
        CallbackDispatcher.getInstance().dispatch(params);
    }

    public static void reportPushEvent(String pushScene, String url, String from) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "event", "push");
        SafeCollections.put(tagsMap, "push_scene", pushScene);
        SafeCollections.put(tagsMap, "from", from);
        // url and url_path are added only for a non-empty url; if parsing throws, the error is
        // logged and the url tag is kept without a path.
        if (!TextUtils.isEmpty(url)) {
            SafeCollections.put(tagsMap, "url", url);
            try {
                Uri uri = Uri.parse(url);
                // For a url whose path is /a/b and whose query is x=1, url_path is /a/b; getPath
                // may return null, which HashMap accepts.
                tagsMap.put("url_path", uri.getPath());
            } catch (Exception e) {
                PLog.e("PmmReportUtil", Log.getStackTraceString(e));
            }
        }
        // Extras start empty, so the only extra sent is the platform entry that reportEvent adds.
        reportEvent(92011, tagsMap, new HashMap<>());
    }

    public static void reportUpgradeEvent(String event, String errorMsg, Map<String, String> tagsMap, Map<String, String> extrasMap, Map<String, Long> longMap, Map<String, Float> floatMap) {
        // A null event or errorMsg becomes an empty string, so the event tag and error_msg extra
        // are always present.
        SafeCollections.put(tagsMap, "event", event == null ? "" : event);
        SafeCollections.put(extrasMap, "version", AppBuildInfo.getVersionName());
        // The internal number is turned into a string by appending an empty string.
        SafeCollections.put(extrasMap, "internal_no", Foundation.instance().appTools().internalNo() + "");
        SafeCollections.put(extrasMap, "error_msg", errorMsg == null ? "" : errorMsg);
        // The caller's tag and extra maps have been written to before this call, so they must
        // accept puts.
        PmmReportUtil.reportFullEvent(91363, tagsMap, extrasMap, longMap, floatMap);
    }

    public static void reportCameraStatus(int errorCode, String cameraStatus) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCollections.put(tagsMap, "camera_status", cameraStatus);
        // error_code is added only when the status equals fail; for any other status errorCode is
        // ignored.
        if (SafeCollections.equals(cameraStatus, "fail")) {
            SafeCollections.put(tagsMap, "error_code", errorCode + "");
        }
        PmmReportUtil.reportEvent(91990, tagsMap, new HashMap<>());
    }
}
