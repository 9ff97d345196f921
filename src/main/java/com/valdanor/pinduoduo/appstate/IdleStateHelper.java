package com.valdanor.pinduoduo.appstate;

/**
 * The app is idle for user-facing work while it is in the foreground; in the background such
 * requests are filtered out.
 */
public class IdleStateHelper {
    public static boolean isIdle() {
        return AppStateRegistry.isForeground();
    }
}
