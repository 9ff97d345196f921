package com.melvetor.android.common.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.ProcessState;

import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Facts about this process, the app's other processes and the CPU architecture.
 */
public class ProcessUtil {

    private static volatile String apkArch;

    public static boolean is64Bit() {
        return AbiUtils.is64BitRuntime();
    }

    public static boolean is64BitProcess() {
        return is64Bit();
    }

    public static boolean isCpu64Bit() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static boolean isMainProcess() {
        return ProcessState.isMainProcess();
    }

    /** The process whose native loading needs care: the main one. */
    public static boolean isTargetProcess() {
        return isMainProcess();
    }

    /** Whether this process is the one named processName. */
    public static boolean matchesProcess(Context context, String processName) {
        String current = ProcessState.processName;
        if (TextUtils.isEmpty(current) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current = Application.getProcessName();
        }
        return !TextUtils.isEmpty(processName) && TextUtils.equals(current, processName);
    }

    /** Whether a process of this app named processName is running. */
    public static boolean isProcessRunning(Context context, String processName) {
        if (context == null || TextUtils.isEmpty(processName)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (processName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isProcessAlive(Context context, String processName) {
        return isProcessRunning(context, processName);
    }

    public static String getApkArch(Context context) {
        if (apkArch == null) {
            apkArch = readApkArch(context);
        }
        return apkArch;
    }

    /**
     * "ARM64", "ARM32" or "ARM64,ARM32" after the native library folders the APK holds; "" when
     * it holds none or cannot be read.
     */
    public static String readApkArch(Context context) {
        if (context == null) {
            return "";
        }
        boolean arm64 = false;
        boolean arm32 = false;
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/arm64-v8a/")) {
                    arm64 = true;
                } else if (name.startsWith("lib/armeabi-v7a/") || name.startsWith("lib/armeabi/")) {
                    arm32 = true;
                }
            }
        } catch (Exception e) {
            return "";
        }
        if (arm64 && arm32) {
            return "ARM64,ARM32";
        }
        return arm64 ? "ARM64" : arm32 ? "ARM32" : "";
    }
}
