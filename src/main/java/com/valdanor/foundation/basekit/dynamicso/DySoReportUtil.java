/*
 * Builds tag maps for dynamic library fetch and load events and sends them through
 * reportWithDeviceInfo. That method adds the APK architecture and whether the CPU is 64-bit, then
 * passes everything to PmmReportUtil.reportFullEvent. Fetch success and fetch failure share the
 * event dyso_fetch_result and differ by the success tag; load failures use dyso_apply_fail.
 */
package com.valdanor.foundation.basekit.dynamicso;

import android.app.PddActivityThread;
import android.util.Log;

import com.melvetor.android.common.util.ProcessUtil;
import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.utils.PmmReportUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;

public class DySoReportUtil {
    public static void reportFetchFailure(String soName, String errorMsg, int errorCode, String dySoErrorMsg) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put(tags,"event", "dyso_fetch_result");
        SafeCollections.put(tags,"success", String.valueOf(false));
        SafeCollections.put(tags,"so_name", soName);
        SafeCollections.put(tags,"error_msg", errorMsg);
        // The numeric code is stored as text; for example, 3 becomes "3".
        SafeCollections.put(tags,"error_code", "" + errorCode);
        SafeCollections.put(tags,"dyso_error_msg", dySoErrorMsg);

        // The arg and value maps are empty, so all detail travels in tags.
        reportWithDeviceInfo(tags, new HashMap<>(), new HashMap<>());
    }

    public static void reportFetchSuccess(String name) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put(tags,"event", "dyso_fetch_result");
        SafeCollections.put(tags,"so_name", name);
        SafeCollections.put(tags,"success", String.valueOf(true));
        reportWithDeviceInfo(tags, new HashMap<>(), new HashMap<>());
    }

    public static void reportApplyFailure(String name, String errorMsg, int errorCode) {
        HashMap<String, String> tags = new HashMap<>();
        SafeCollections.put(tags,"event", "dyso_apply_fail");
        SafeCollections.put(tags,"so_name", name);
        SafeCollections.put(tags,"error_msg", errorMsg);
        SafeCollections.put(tags,"error_code", "" + errorCode);
        PLog.e("DySoReportUtil", "dySoApplyFail, tags map: " + tags);
        reportWithDeviceInfo(tags, new HashMap<>(), new HashMap<>());
    }

    public static void reportWithDeviceInfo(
            HashMap<String, String> tags,
            HashMap<String, String> arg,
            HashMap<String, Long> value) {
        try {
            String apkArch = ProcessUtil.getApkArch(PddActivityThread.getApplication());
            // Written straight into the caller's map, so the tags passed in gain these entries.
            tags.put("apkArch", apkArch);

            String isCpu64Bit = ProcessUtil.isCpu64Bit() ? "1" : "0";
            tags.put("isCpu64Bit", isCpu64Bit);
        } catch (Exception e) {
            PLog.e("DySoReportUtil", Log.getStackTraceString(e));
        }

        PmmReportUtil.reportFullEvent(
                91987L,
                tags,
                arg,
                value,
                new HashMap<>()
        );
    }
}
