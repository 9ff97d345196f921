package com.valdanor.pinduoduo.basekit.thread.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * The shared handler of the main thread.
 */
public class ThreadUtils {
    private static volatile Handler mainHandler;

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public static Handler getHandler() {
        return getMainHandler();
    }

    public static Handler getUiHandler() {
        return getMainHandler();
    }
}
