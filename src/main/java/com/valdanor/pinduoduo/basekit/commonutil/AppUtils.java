/*
 * Reports whether the app's own main process is in the foreground, and finds the current process
 * name. Both use the running-process list that SensitiveApiGuard returns from ActivityManager.
 * Process-name lookup asks PddActivityThread first and scans that list only as a fallback.
 * DeviceLevel ranks devices from 5 down to 1, with -1 for unknown.
 */
package com.valdanor.pinduoduo.basekit.commonutil;

import android.app.ActivityManager;
import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {

    // 匹配 cpu0 ~ cpu9 目录
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return Pattern.matches("cpu[0-9]", file.getName());
        }
    };
    private static long sTotalMemory = 0L;
    private static long sAvailableMemory = 0L;
    private static int sCpuCount = 0;
    private static int sCpuMaxFreq = -1;
    private static long sLastUpdateTime = 0L;
    private static int sDeviceScore = 0;

    public static boolean isForeground(Context context) {
        return isAppForeground(context);
    }

    /**
     * 应用是否处于前台
     */
    public static boolean isAppForeground(Context context) {
        if (context == null) {
            return false;
        }
        // When there is no context or no activity service, the app counts as not in the
        // foreground.
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> list = null;
        // A failure to list processes is printed and then treated as an empty list, so the result
        // is false.
        try {
            list = SensitiveApiGuard.getRunningAppProcesses(am);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (list != null && !list.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // The process name must equal the package name exactly, so secondary processes
                // named like "pkg:remote" never match. Only the main process with
                // IMPORTANCE_FOREGROUND makes this return true.
                if (TextUtils.equals(info.processName, packageName) && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see PddActivityThread#currentProcessName
     * @deprecated
     */
    @Deprecated
    public static String getCurrentProcessName() {
        return PddActivityThread.currentProcessName();
    }

    public static String getProcessName(Context context) {
        // A non-empty name from the thread wins. Otherwise the list is searched for this pid, and
        // null comes back when the service is missing or no entry matches.
        if (!TextUtils.isEmpty(getCurrentProcessName())) {
            return getCurrentProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
        if (mActivityManager != null) {
            runningProcesses = SensitiveApiGuard.getRunningAppProcesses(mActivityManager);
        }
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo s : runningProcesses) {
                if (s.pid == pid) {
                    return s.processName;
                }
            }
        }
        return null;
    }

    public enum DeviceLevel {
        /**
         * Each constant stores its rank in level, which the constructor sets over the 0
         * initializer. The ranks run from 5 for BEST down to 1 for BAD, and UN_KNOW is -1.
         */
        BEST(5), HIGH(4), MIDDLE(3), LOW(2), BAD(1), UN_KNOW(-1);
        int level = 0;

        DeviceLevel(int level) {
            this.level = level;
        }
    }

    private static DeviceLevel deviceLevel;

}
