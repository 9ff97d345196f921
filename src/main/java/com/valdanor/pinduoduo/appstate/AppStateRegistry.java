package com.valdanor.pinduoduo.appstate;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.AppStateListener;

/**
 * App start/front/back/exit listeners and the foreground state, from ActivityLifecycleManager.
 */
public class AppStateRegistry {
    public static void register(AppStateListener listener) {
        ActivityLifecycleManager.addStateListener(listener);
    }

    public static boolean isForeground() {
        return !ActivityLifecycleManager.getInstance().isAppInBackground();
    }
}
