package com.valdanor.pinduoduo.debug;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.pm.ApplicationInfo;

/**
 * Debug-only checks run when the installed app is debuggable.
 */
public class DebugGuard {
    public static boolean isEnabled() {
        Application app = PddActivityThread.getApplication();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
