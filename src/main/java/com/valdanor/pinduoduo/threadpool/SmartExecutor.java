package com.valdanor.pinduoduo.threadpool;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Per sub-biz executor whose waiting tasks can be inspected, dropped and observed.
 */
public interface SmartExecutor {
    void execute(String name, Runnable command);

    Future<?> submit(String name, Runnable command);

    <V> Future<V> submit(String name, Callable<V> callable);

    void cancelWaitingTasks();

    int getWaitingCounts();

    void pause();

    void resume();

    Queue<Runnable> getWaitingTasks();

    void setExecuteCallback(ExecuteCallback callback);

    /**
     * Called on the worker thread around each task.
     */
    interface ExecuteCallback {
        void onBeforeExecute(Object task);

        void onAfterExecute(Object task);
    }
}
