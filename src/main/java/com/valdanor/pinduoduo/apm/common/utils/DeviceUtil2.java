package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Process and device helpers used by the APM context and reports.
 */
public class DeviceUtil2 {

    private static volatile String processName;

    /**
     * The current process name, cached once known.
     */
    public static String getProcessName(Context context) {
        String name = processName;
        if (name != null && !name.isEmpty()) {
            return name;
        }
        name = context == null ? "" : SafeCollections.getProcessName(context);
        if ((name == null || name.isEmpty()) && context != null) {
            name = context.getPackageName();
        }
        processName = name;
        return name;
    }

    public static String getProcessName() {
        return getProcessName(ApmContext.getInstance().getApplication());
    }

    /**
     * A fresh random id for this launch, 32 hex characters.
     */
    public static String generateLaunchId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Asks the system whether this process runs with foreground importance.
     */
    public static boolean isInForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = SensitiveApiGuard.getRunningAppProcesses(am);
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Wall-clock milliseconds as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
    }

    /**
     * A byte count in B, KB, MB or GB with two decimals, e.g. 1536 gives "1.50KB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
