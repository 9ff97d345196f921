package com.valdanor.pinduoduo.basekit.thread;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;

/**
 * Runs work on the app's io pool (threadpool.ThreadPool).
 */
public class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        com.valdanor.pinduoduo.threadpool.ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "basekit.ThreadPool#execute", task);
    }
}
