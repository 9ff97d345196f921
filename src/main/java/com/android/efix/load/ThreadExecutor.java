/*
 * Runs efix background work on one lazily created handler thread, or on a shared thread-pool
 * handler once initialization has finished and an experiment flag is on.
 */
package com.android.efix.load;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.efix.PatchRunningInfo;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class ThreadExecutor {
    /**
     * volatile for the double-checked creation in getHandler.
     */
    private static volatile Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            // Timed only when the first check sees no handler; newThreadCostTime is in
            // microseconds (nanoseconds divided by 1000) and can include time spent waiting for
            // the lock.
            long start = System.nanoTime();
            synchronized (ThreadExecutor.class) {
                if (handler == null) {
                    HandlerThread handlerThread = new HandlerThread("ThreadBiz#efix");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }
            }
            PatchState.INSTANCE.newThreadCostTime = (System.nanoTime() - start) / 1000L;
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        if (PatchRunningInfo.IS_PDD_INIT && AbConfig.getBoolExp("ab_efix_use_threadpool_77000", false)) {
            try {
                // Any Throwable from the shared handler is dropped, and the runnable then does not
                // run.
                getPddHandler().postDelayed("EfixThreadExecutor#execute", runnable, delay);
            } catch (Throwable ignore) {
            }
        } else {
            getHandler().postDelayed(runnable, delay);
        }
    }

    private static PddHandler pddHandler;

    private static PddHandler getPddHandler() {
        if (pddHandler == null) {
            pddHandler = HandlerBuilder.generateShare(ThreadBiz.Upgrade).build();
        }
        return pddHandler;
    }
}
