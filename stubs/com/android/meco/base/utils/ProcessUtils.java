// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class ProcessUtils {

    /**
     * Name of the calling process, or null when the system does not list it.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
