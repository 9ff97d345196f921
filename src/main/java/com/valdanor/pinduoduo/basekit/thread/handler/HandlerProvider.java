package com.valdanor.pinduoduo.basekit.thread.handler;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A handler on a shared background thread, for short work that must not run on the caller's
 * thread. Started on first use.
 */
public class HandlerProvider {
    private static volatile Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            synchronized (HandlerProvider.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("basekit#Handler");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }
}
