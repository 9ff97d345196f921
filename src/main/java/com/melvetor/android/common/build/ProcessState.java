/*
 * Static per-process state: start timestamps and the process name, which the checks compare with
 * AppBuildConfig.packageNameAlt to tell the main process from the ":titan" one.
 */
package com.melvetor.android.common.build;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.StringUtil;

public class ProcessState {

    private static int processType = 0;
    private static String processLabel = null;

    public static long appStartMillis = 0;
    public static long mainStartMillis = 0;
    public static long mainResumeMillis = 0;
    public static long mainPauseMillis = 0;
    public static long lastCheckMillis = 0;

    public static String processName = "";

    private static volatile boolean initialized = false;

    public static long getElapsedMillis() {
        // Measured from appStartMillis; while that is still 0, this returns the time since device
        // boot.
        return SystemClock.elapsedRealtime() - appStartMillis;
    }

    public static boolean isMainProcess() {
        // processName starts empty, so this is false until something assigns it.
        return TextUtils.equals(processName, AppBuildConfig.packageNameAlt);
    }

    public static boolean isTitanProcess() {
        return TextUtils.equals(processName, AppBuildConfig.packageNameAlt + ":titan");
    }

    public static String getProcessLabel() {
        return StringUtil.getNonNullString(processLabel);
    }

    public static boolean isPrimaryState() {
        return processType == 0;
    }
}
