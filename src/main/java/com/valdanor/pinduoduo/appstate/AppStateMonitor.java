package com.valdanor.pinduoduo.appstate;

/**
 * Whether the app has a started activity.
 */
public class AppStateMonitor {
    public static boolean isForeground() {
        return AppStateRegistry.isForeground();
    }
}
