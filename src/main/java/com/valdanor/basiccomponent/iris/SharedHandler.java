/*
 * Lazily creates one process-wide pair of handlers for this component: one on the main looper and
 * one on a dedicated worker HandlerThread. Work posted through post and postDelayed runs one task
 * at a time on that single thread, in the order the looper delivers it. The singleton is created
 * on the first getInstance call.
 */
package com.valdanor.basiccomponent.iris;

import am_okdownload.core.d_2;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class SharedHandler {
    private final PddHandler mainHandler;
    private final PddHandler workHandler;

    public SharedHandler() {
        ThreadPool threadPool = ThreadPool.getInstance();
        mainHandler = threadPool.getMainHandler(ThreadBiz.Network);
        // The worker thread comes from the thread pool's IrisWorker sub-business. Its looper backs
        // workHandler, so all of this component's background tasks share one thread.
        HandlerThread handlerThread = threadPool.getSubBizHandlerThread(SubThreadBiz.IrisWorker, "IrisSharedHandler#IrisSharedHandler");
        workHandler = threadPool.newHandler(ThreadBiz.Network, handlerThread.getLooper());
        d_2.c("Iris.SharedHandler", "SharedHandler start.");
    }

    private static volatile SharedHandler instance;

    /**
     * Double-checked locking on the volatile field makes sure only one instance is built, even
     * when threads race on the first call.
     */
    public static SharedHandler getInstance() {
        if (instance == null) {
            synchronized (SharedHandler.class) {
                if (instance == null) {
                    instance = new SharedHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Each post returns the handler's boolean result, and the string argument labels the task for
     * the thread pool.
     */
    public boolean postToMain(Runnable runnable) {
        return mainHandler.post("IrisSharedHandler#postToMain", runnable);
    }

    public boolean post(Runnable runnable) {
        return workHandler.post("IrisSharedHandler#post", runnable);
    }

    public boolean postDelayed(Runnable runnable, long delay) {
        return workHandler.postDelayed("IrisSharedHandler#postDelayed", runnable, delay);
    }

}
