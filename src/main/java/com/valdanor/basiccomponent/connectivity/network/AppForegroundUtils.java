/*
 * Reports whether the app is in the foreground. It scans the running-process list for an entry
 * whose process name equals the package name and whose importance is IMPORTANCE_FOREGROUND, and
 * answers false whenever some input is missing.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Iterator;
import java.util.List;

public class AppForegroundUtils {

    /**
     * 判断App是否位于前台
     *
     * @param context 上下文
     * @return APP是否位于前台
     */
    public static boolean isAppForeground(Context context) {
        // A null context, a missing service, a failed lookup and an empty list all answer false
        // instead of throwing.
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        String packageName = SafeCollections.getPackageName(context);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        try {
            // An exception from the process lookup is printed and leaves the list null, which the
            // next check turns into false.
            runningAppProcesses = SensitiveApiGuard.getRunningAppProcesses(activityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (runningAppProcesses == null || runningAppProcesses.isEmpty()) {
            return false;
        }
        Iterator iterator = SafeCollections.iterator(runningAppProcesses);
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo runningAppProcess = (ActivityManager.RunningAppProcessInfo) iterator.next();
            // Only a process named exactly like the package can match, so a secondary process
            // named like "pkg:remote" never counts.
            if (TextUtils.equals(runningAppProcess.processName, packageName)) {
                //前台状态
                if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
