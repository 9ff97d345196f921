package com.valdanor.pinduoduo.arch.quickcall;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for QuickCall's bookkeeping, started on first use.
 */
public final class QuickCallWorkHandler {
    private static volatile Handler workHandler;

    public static Handler getWorkHandler() {
        if (workHandler == null) {
            synchronized (QuickCallWorkHandler.class) {
                if (workHandler == null) {
                    HandlerThread thread = new HandlerThread("QuickCall#Work");
                    thread.start();
                    workHandler = new Handler(thread.getLooper());
                }
            }
        }
        return workHandler;
    }
}
