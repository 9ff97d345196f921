package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Executor bound to a business; each task carries its biz and an id naming the work.
 */
public interface PddExecutor {
    void execute(ThreadBiz biz, String id, Runnable command);

    Future<?> submit(ThreadBiz biz, String id, Runnable command);

    <V> Future<V> submit(ThreadBiz biz, String id, Callable<V> callable);

    void shutdown();

    boolean isShutdown();

    void prestartCoreThreads(int corePoolSize);

    int getLargestPoolSize();
}
