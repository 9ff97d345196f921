// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tagged tasks to the main thread.
 */
public final class MainThreadHandler {
    private static final MainThreadHandler INSTANCE = new MainThreadHandler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadHandler getInstance() {
        return INSTANCE;
    }

    public boolean postDelayed(String tag, Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }
}
