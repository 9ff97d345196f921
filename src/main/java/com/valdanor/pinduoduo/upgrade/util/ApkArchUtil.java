/*
 * Determines and caches the architecture of the installed APK, which is used to choose the patch
 * configuration that applies. getApkArch reads it through ProcessUtil. If that fails, it reports
 * an event and derives ARM64 or ARM32 from the ABIs the device supports. getCpuAbi instead
 * reflects whether the current process runs as 64-bit.
 */
package com.valdanor.pinduoduo.upgrade.util;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.abtest.Apollos;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ApkArchUtil {
    private static String cachedArch = "";

    public static String getApkArch() {
        // The flow-control switch is checked before the cache, so turning it on yields an empty
        // result even after an architecture was cached.
        if (Apollos.getInstance().isFlowControl("not_support_multi_architecture", false)) {
            Logger.info("Upgrade.ApkArchUtil", "not_support_multi_architecture");
            return "";
        }
        if (!TextUtils.isEmpty(cachedArch)) {
            return cachedArch;
        }
        cachedArch = ProcessUtil.readApkArch(PddActivityThread.getApplication());
        if (TextUtils.isEmpty(cachedArch)) {
            Logger.error("Upgrade.ApkArchUtil", "get apkArch failed");
            HashMap<String, String> tag = new HashMap<>();
            SafeCollections.put(tag, "event", "failed_apk_arch");
            EventReporter.report(10295, null, tag, null, null);
            // Fall back to the ABIs the device reports
            List<String> supportedAbis = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Collections.addAll(supportedAbis, Build.SUPPORTED_ABIS);
            }
            // Before Lollipop, or if the list is empty, the legacy primary and secondary ABI
            // fields stand in; the fallback result is cached, so the read is not retried.
            if (SafeCollections.size(supportedAbis) == 0) {
                supportedAbis.add(Build.CPU_ABI);
                supportedAbis.add(Build.CPU_ABI2);
            }
            cachedArch = supportedAbis.contains("arm64-v8a") ? "ARM64" : "ARM32";
        }
        return cachedArch;
    }

    public static String getCpuAbi() {
        return ProcessUtil.is64Bit() ?  "arm64-v8a" : "armeabi-v7a";
    }
}
