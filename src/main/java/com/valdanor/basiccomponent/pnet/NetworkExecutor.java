package com.valdanor.basiccomponent.pnet;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Runs pnet callbacks on the worker thread of their biz, one at a time and in order, so that a
 * task's response is delivered before its completion.
 */
public class NetworkExecutor {
    private static final NetworkExecutor INSTANCE = new NetworkExecutor();

    public static NetworkExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(ThreadBiz biz, String name, Runnable runnable) {
        ThreadPool.getInstance().getWorkerHandler(biz).post(name, runnable);
    }
}
