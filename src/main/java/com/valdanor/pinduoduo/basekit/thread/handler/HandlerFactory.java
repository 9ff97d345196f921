package com.valdanor.pinduoduo.basekit.thread.handler;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerFactory {
    /** A handler on a new background thread of that name. */
    public static Handler newWorkHandler(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
