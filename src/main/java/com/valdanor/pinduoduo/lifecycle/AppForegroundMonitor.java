package com.valdanor.pinduoduo.lifecycle;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.pinduoduo.appstate.AppStateRegistry;

/**
 * Foreground state and app state listeners, as AppStateRegistry keeps them.
 */
public class AppForegroundMonitor {
    public static boolean isForeground() {
        return AppStateRegistry.isForeground();
    }

    public static void addListener(AppStateListener listener) {
        AppStateRegistry.register(listener);
    }
}
