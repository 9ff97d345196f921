/*
 * Wraps each permission request with a usage report: every public overload first hands the caller
 * page name, caller method and permission list to the nested reporter, then forwards its other
 * arguments to the matching PermissionManager request method. The report runs synchronously before
 * the request is issued, so it is attempted even if the request is later denied or never shown.
 * The overloads differ only in which request arguments they accept. Missing ones are filled with
 * empty strings, null tags, a null result callback or, where there is no showDialog parameter,
 * true.
 */
package com.valdanor.pinduoduo.permission;

import android.app.Activity;
import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.LinkedHashMap;
import java.util.Map;

public class PmmRequestPermission {
    private static final String TAG = "PmmRequestPermission";

    /**
     * Sends empty strings rather than null for the page id and both ironVoc values, and null tags
     * and result callback.
     */
    public static void requestPermissionsPmm(PermissionManager.CallBack callBack, int permissionType, boolean showDialog, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions("", "", "", null, callBack, null, permissionType, showDialog, permissions);
    }

    public static void requestPermissionsPmm(PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, int permissionType, boolean showDialog, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions("", "", "", null, callBack, resultCallBack, permissionType, showDialog, permissions);
    }

    /**
     * Scene variant: pageId and tags aren't accepted, and activity and scene go straight to
     * requestPermissionsWithScene, so userPageName and userPageMethod serve only the report.
     */
    public static void requestPermissionsWithScenePmm(PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, int permissionType, boolean showDialog, Activity activity, String scene, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissionsWithScene(callBack, resultCallBack, permissionType, showDialog, activity, scene, permissions);
    }

    /**
     * Same as the scene overload above, but maxTime is forwarded unchanged and its meaning is left
     * to PermissionManager.
     */
    public static void requestPermissionsWithScenePmm(PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, int permissionType, boolean showDialog, Activity activity, String scene, int maxTime, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissionsWithScene(callBack, resultCallBack, permissionType, showDialog, activity, scene, maxTime, permissions);
    }

    public static void requestPermissionsPmm(String pageId, PermissionManager.CallBack callBack, int permissionType, boolean showDialog, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions(pageId, "", "", null, callBack, null, permissionType, showDialog, permissions);
    }

    /**
     * The two ironVoc strings are passed positionally after pageId, in the order
     * requestPermissions takes them.
     */
    public static void requestPermissionsPmm(String pageId, String ironVoc1, String ironVoc2, PermissionManager.CallBack callBack, int permissionType, boolean showDialog, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions(pageId, ironVoc1, ironVoc2, null, callBack, null, permissionType, showDialog, permissions);
    }

    public static void requestPermissionsPmm(String pageId, Map<String, String> tags, PermissionManager.CallBack callBack, int permissionType, boolean showDialog, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions(pageId, "", "", tags, callBack, null, permissionType, showDialog, permissions);
    }

    public static void requestPermissionsWithScenePmm(String pageId, Map<String, String> tags, PermissionManager.CallBack callBack, int permissionType, boolean showDialog, Activity activity, String scene, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissionsWithScene(pageId, tags, callBack, permissionType, showDialog, activity, scene, permissions);
    }

    /**
     * Lacking a showDialog parameter, this passes true, as do the other non-scene overloads
     * without one.
     */
    public static void requestPermissionsPmm(Map<String, String> tags, PermissionManager.CallBack callBack, int permissionType, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions("", "", "", tags, callBack, null, permissionType, true, permissions);
    }

    public static void requestPermissionsPmm(PermissionManager.CallBack callBack, int permissionType, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions("", "", "", null, callBack, null, permissionType, true, permissions);
    }

    public static void requestPermissionsWithScenePmm(PermissionManager.CallBack callBack, int permissionType, Activity activity, String scene, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissionsWithScene(callBack, permissionType, activity, scene, permissions);
    }

    public static void requestPermissionsPmm(PermissionManager.CallBack callBack, PermissionManager.ResultCallBack resultCallBack, int permissionType, String userPageName, String userPageMethod, String... permissions) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, permissions);
        PermissionManager.requestPermissions("", "", "", null, callBack, resultCallBack, permissionType, true, permissions);
    }

    /**
     * Takes an explicit array instead of varargs; a null or empty perms array only skips the
     * report, and the request still goes out.
     */
    public static void requestPermissionsOriginPmm(Activity activity, String[] perms, int permsType, String userPageName, String userPageMethod) {
        PmmReporter.reportToPmm(userPageName, userPageMethod, perms);
        PermissionManager.requestPermissionsOrigin(activity, perms, permsType);
    }

    /**
     * Builds one custom report per requested permission for every overload above, logging under
     * the outer class's TAG.
     */
    static class PmmReporter {
        /**
         * className receives the caller page name and methodName the caller method; if either is
         * null or empty, nothing is reported.
         */
        static void reportToPmm(String className, String methodName, String[] permissions) {
            Logger2.log(TAG, "[reportToPmm] entry");
            // When isFlowControl returns false for this key, reporting is skipped entirely, while
            // the caller still issues its request.
            if (!AbTestManager.getAbTest().isFlowControl("an_permission_request_pmm_report_6110", true)) {
                return;
            }

            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(methodName)) {
                Logger2.log(TAG, "[reportToPmm] className or methodName is null");
                return;
            }

            if (permissions == null || permissions.length <= 0){
                return;
            }

            // Each non-empty entry yields a separate event, and duplicates are reported once per
            // occurrence. For example, {"A", "", "B"} sends two reports, one tagged A and one
            // tagged B.
            for (String p : permissions) {
                if (TextUtils.isEmpty(p)) {
                    continue;
                }
                // A fresh LinkedHashMap per event keeps the tags in insertion order and keeps one
                // event's tags out of the next.
                Map<String, String> tag = new LinkedHashMap<>();
                SafeCollections.put(tag, "request_permission", p);
                SafeCollections.put(tag, "method_name", methodName);
                SafeCollections.put(tag, "caller", className);
                // Records which process made the request.
                SafeCollections.put(tag, "process", PddActivityThread.currentProcessName());

                // Every event carries the same id, so only the permission, method, caller and
                // process tags tell events apart.
                CustomReportParams params = new CustomReportParams.Builder()
                        .setId(91111L)
                        .setTags(tag)
                        .build();
                EventTracker.getReporter().report(params);
            }
        }
    }
}
