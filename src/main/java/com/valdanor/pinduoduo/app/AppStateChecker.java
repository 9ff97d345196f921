package com.valdanor.pinduoduo.app;

import android.app.ActivityManager;

public class AppStateChecker {

    /**
     * True while this process holds foreground importance, i.e. one of its activities is on top.
     */
    public static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
