package com.valdanor.pinduoduo.lifecycle;

import com.valdanor.pinduoduo.appstate.AppStateRegistry;

/**
 * Whether the app has a started activity.
 */
public class ForegroundChecker {
    public static boolean isForeground() {
        return AppStateRegistry.isForeground();
    }
}
