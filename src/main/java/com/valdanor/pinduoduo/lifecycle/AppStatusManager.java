package com.valdanor.pinduoduo.lifecycle;

import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.pinduoduo.appstate.AppStateRegistry;

/**
 * Adds app state listeners to AppStateRegistry.
 */
public class AppStatusManager {
    public static void addCallback(AppStateListener listener) {
        AppStateRegistry.register(listener);
    }
}
