/*
 * Wraps permission checks so that each call first reports which caller class and method asked
 * about which permissions, then returns the same answer as the matching PermissionManager,
 * PermissionCheckHelper or PermissionChecker call. The nested PmmReporter does the reporting. It
 * is gated by a startup flag and sends one event per non-empty permission, tagged with the caller,
 * the method and the current process name. Reporting never changes the value returned, and a
 * skipped report (flag off or empty names) still lets the check run.
 */
package com.valdanor.pinduoduo.permission;

import android.Manifest;
import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.permission.checker.PermissionCheckHelper;
import com.valdanor.pinduoduo.permission2.PermissionChecker;
import com.valdanor.pinduoduo.startup.StartupAbHelper;

import java.util.LinkedHashMap;

public class PmmCheckPermission {
    private static final String TAG = "PmmCheckPermission";

    /**
     * The report is sent before the check, so the event goes out whatever the check answers.
     */
    public static boolean needRequestPermissionPmm(Activity activity, String className, String method, String... permissions) {
        // 记录日志
        PmmReporter.report(className, method, permissions);
        return PermissionCheckHelper.needRequestPermission(activity, permissions);
    }

    public static boolean needRequestPermissionPmm(Context context, String className, String method, String... permissions) {
        // 记录日志
        PmmReporter.report(className, method, permissions);
        return PermissionCheckHelper.needRequestPermission(context, permissions);
    }

    /**
     * Always reports through PmmReporter. It also reports through
     * PmmRequestPermission.PmmReporter.reportToPmm when the permission is missing, because
     * checkPhoneStatePermission will then issue a runtime request. A true return means that
     * request was just made.
     */
    public static boolean checkPhoneStatePermissionPmm(Activity activity, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.READ_PHONE_STATE};
        PmmReporter.report(className, method, stringPermission);
        if (!PermissionCheckHelper.hasPhoneStatePermission(activity)) {
            PmmRequestPermission.PmmReporter.reportToPmm(className, method, stringPermission);
        }
        return PermissionManager.checkPhoneStatePermission(activity);
    }

    /**
     * Reports both the fine and coarse location permissions, but returns the single answer from
     * hasLocationPermission.
     */
    public static boolean hasLocationPermissionPmm(Activity activity, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        PmmReporter.report(className, method, stringPermission);
        return PermissionManager.hasLocationPermission(activity);
    }

    public static boolean hasExternalStoragePermissionPmm(Activity activity, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PmmReporter.report(className, method, stringPermission);
        return PermissionManager.hasExternalStoragePermission(activity);
    }

    public static boolean hasExternalStoragePermissionPmm(Context context, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PmmReporter.report(className, method, stringPermission);
        return PermissionManager.hasExternalStoragePermission(context);
    }

    public static boolean hasSocialAppStoragePermissionPmm(Context context, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        PmmReporter.report(className, method, stringPermission);
        return PermissionManager.hasSocialAppStoragePermission(context);
    }

    public static boolean hasAlbumStoragePermissionPmm(Context context, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        PmmReporter.report(className, method, stringPermission);
        return PermissionManager.hasAlbumStoragePermission(context);
    }

    @Deprecated
    public static boolean checkAudioPermissionPmm(String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.RECORD_AUDIO};
        PmmReporter.report(className, method, stringPermission);

        return PermissionManager.checkAudioPermission();
    }

    @Deprecated
    public static boolean hasCameraPermissionPmm(String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{Manifest.permission.CAMERA};
        PmmReporter.report(className, method, stringPermission);

        return PermissionManager.hasCameraPermission();
    }

    /**
     * Returns PermissionChecker's int status rather than a boolean, and reports the permission
     * name exactly as given.
     */
    public static int checkSelfPermissionPmm(Context context, String permission, String className, String method) {
        // 记录日志
        String[] stringPermission = new String[]{permission};
        PmmReporter.report(className, method, stringPermission);

        return PermissionChecker.checkSelfPermission(context, permission);
    }

    /**
     * Turns one check into tracking events. Every early return skips reporting only and never
     * affects the caller's check.
     */
    static class PmmReporter {
        static void report(String className, String method, String[] permission) {
            // Logged before any gate, so the log shows every call even when reporting is disabled.
            Logger.log(TAG, "[reportToPmm] entry");
            // The flag is read through StartupAbHelper with a default of true; a false value turns
            // off all reporting here.
            if (!StartupAbHelper.getAb("an_permission_check_pmm_report_6110", true)) {
                return;
            }
            // Both names are sent as tags, so an empty value in either one skips the whole report.
            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(method)) {
                Logger.log(TAG, "[reportToPmm] className or methodName is null");
                return;
            }
            if (permission == null || permission.length <= 0) {
                return;
            }

            // Sends one event per permission. Empty entries are skipped without ending the loop,
            // so {CAMERA, "", RECORD_AUDIO} sends two events.
            for (String checkPermission : permission) {
                if (TextUtils.isEmpty(checkPermission)) {
                    continue;
                }
                // A new LinkedHashMap for each event keeps tags from one permission out of the
                // next, and it keeps the tags in insertion order.
                LinkedHashMap<String, String> tags = new LinkedHashMap<>();
                SafeCollections.put(tags, "check_permission", checkPermission);
                SafeCollections.put(tags, "method_name", method);
                SafeCollections.put(tags, "caller", className);
                SafeCollections.put(tags, "process", PddActivityThread.currentProcessName());
                // Every event uses the same fixed id, so only the tags tell events apart.
                CustomReportParams timeParams = new CustomReportParams.Builder()
                        .setId(91111l)
                        .setTags(tags)
                        .build();
                EventTracker.getInstance().report(timeParams);
            }
        }
    }
}
