/*
 * Lazily builds a ThreadPoolExecutor subclass on the first call that needs it and serves both the
 * PddExecutor and SmartExecutor methods from it, ignoring biz, id and thread-name arguments. The
 * default queue orders Comparable runnables by their compareTo. The subclass reports each task to
 * an optional ExecuteCallback before and after it runs. shutdown nulls the pool, so a later call
 * builds a fresh pool on the same workQueue instance.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor whose underlying thread pool is created lazily on first use.
 */
class LazyThreadPoolExecutor implements PddExecutor, SmartExecutor {
    private ListenableThreadPoolExecutor pool;
    private final int corePoolSize;
    private final int maxPoolSize;
    private final ThreadBiz threadBiz;
    private final SubThreadBiz subThreadBiz;
    /**
     * Passed to the pool only when it is built; later changes are not seen by an existing pool.
     */
    long keepAliveSeconds = 60;
    /**
     * Final and reused by every pool this object creates, including one rebuilt after shutdown.
     */
    final BlockingQueue<Runnable> workQueue;

    LazyThreadPoolExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int coreSize, int maxPoolSize, long keepAliveSeconds, BlockingQueue<Runnable> workQueue) {
        this.threadBiz = threadBiz;
        this.subThreadBiz = subThreadBiz;
        this.corePoolSize = coreSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveSeconds = keepAliveSeconds;
        this.workQueue = workQueue;
    }

    LazyThreadPoolExecutor(ThreadBiz bizName) {
        this(bizName, null, 12, 12);
    }

    LazyThreadPoolExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int core, int max) {
        // Comparable tasks are ordered by compareTo. Any pair involving a non-Comparable task
        // compares as 0, so a FutureTask made by submit has no priority relative to other tasks.
        this(threadBiz, subThreadBiz, core, max, new PriorityBlockingQueue<Runnable>(11, (Runnable l, Runnable r) -> {
            if (l instanceof Comparable && r instanceof Comparable) {
                return ((Comparable) l).compareTo(r);
            }
            return 0;
        }));
    }

    LazyThreadPoolExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int core, int max, BlockingQueue<Runnable> workQueue) {
        this(threadBiz, subThreadBiz, core, max, 60, workQueue);
    }

    private synchronized ListenableThreadPoolExecutor getOrCreatePool() {
        if (pool == null) {
            // ThreadPoolExecutor starts threads beyond core only when offer fails. With the
            // unbounded default queue, the pool therefore stays at corePoolSize. With a bounded
            // queue that is full at maxPoolSize, DiscardOldestPolicy drops the head of the queue
            // to admit the new task.
            pool = new ListenableThreadPoolExecutor(corePoolSize, maxPoolSize,
                    keepAliveSeconds, TimeUnit.SECONDS, workQueue, Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
            // Core threads also exit after keepAliveSeconds of idling, so an executor that has
            // gone unused holds no threads.
            pool.allowCoreThreadTimeOut(true);
        }
        return pool;
    }

    @Override
    public void execute(ThreadBiz threadBiz, String id, Runnable command) {
        getOrCreatePool().execute(command);
    }

    @Override
    public Future<?> submit(ThreadBiz threadBiz, String id, Runnable command) {
        // submit wraps the command in a FutureTask, which is not Comparable. In the default queue
        // it therefore compares as 0 with every task.
        return getOrCreatePool().submit(command);
    }

    @Override
    public synchronized void shutdown() {
        if (pool != null) {
            pool.shutdown();
        }
        pool = null;
    }

    @Override
    public <V> Future<V> submit(ThreadBiz threadBiz, String id, Callable<V> callable) {
        return getOrCreatePool().submit(callable);
    }

    @Override
    public synchronized boolean isShutdown() {
        if (pool == null) {
            return true;
        }
        return pool.isShutdown();
    }

    @Override
    public void prestartCoreThreads(int corePoolSize) {
        ThreadPoolUtils.prestartCoreThreads(getOrCreatePool(), corePoolSize);
    }

    @Override
    public synchronized int getLargestPoolSize() {
        if (pool == null) {
            return 0;
        }
        return pool.getLargestPoolSize();
    }

    @Override
    public void execute(String threadName, Runnable command) {
        getOrCreatePool().execute(command);
    }

    @Override
    public Future<?> submit(String threadName, Runnable command) {
        return getOrCreatePool().submit(command);
    }

    @Override
    public <V> Future<V> submit(String threadName, Callable<V> callable) {
        return getOrCreatePool().submit(callable);
    }

    @Override
    public void cancelWaitingTasks() {
        // Reads the field without building a pool. A null pool means nothing is waiting, so the
        // method returns at once.
        ListenableThreadPoolExecutor pool = this.pool;
        if (pool != null) {
            BlockingQueue<Runnable> queue = pool.getQueue();
            if (queue != null) {
                Runnable r;
                // Each queued task is taken off the queue. Futures from submit are cancelled
                // without interrupting, so their get throws CancellationException. Plain runnables
                // from execute are only removed.
                while ((r = queue.poll()) != null) {
                    if (r instanceof Future) {
                        ((Future<?>) r).cancel(false);
                    }
                }
            }
        }
    }

    @Override
    public int getWaitingCounts() {
        // Builds the pool if needed, so calling this on a fresh executor creates the pool and
        // returns 0.
        return getOrCreatePool().getQueue().size();
    }

    @Override
    public void pause() {
        // Do nothing.
    }

    @Override
    public void resume() {
        // Do nothing.
    }

    @Override
    public Queue<Runnable> getWaitingTasks() {
        // ThreadPoolExecutor.getQueue returns the live work queue, so removing from it stops those
        // tasks from running.
        return getOrCreatePool().getQueue();
    }

    /**
     * Lets the execute hooks report a payload object in place of the task itself.
     */
    static class ListenableFutureTask<V> extends FutureTask<V> {
        private Object payload;

        Object getPayload() {
            return payload;
        }
        protected ListenableFutureTask() {
            super(null);
        }
    }

    static class ListenableThreadPoolExecutor extends ThreadPoolExecutor {
        private ExecuteCallback callback;

        public ListenableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Read once into a local variable so that a concurrent setCallback(null) cannot clear
            // it between the check and the call.
            ExecuteCallback callback = this.callback;
            if (callback != null) {
                // The callback receives the payload for a ListenableFutureTask and the runnable
                // itself for anything else, including the FutureTask that submit creates.
                if (r instanceof ListenableFutureTask) {
                    callback.onBeforeExecute(((ListenableFutureTask)r).getPayload());
                } else {
                    callback.onBeforeExecute(r);
                }
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            ExecuteCallback callback = this.callback;
            if (callback != null) {
                if (r instanceof ListenableFutureTask) {
                    callback.onAfterExecute(((ListenableFutureTask)r).getPayload());
                } else {
                    callback.onAfterExecute(r);
                }
            }
        }

        public void setCallback(ExecuteCallback callback) {
            this.callback = callback;
        }
    }

    @Override
    public void setExecuteCallback(SmartExecutor.ExecuteCallback callback) {
        // Builds the pool if needed. The callback lives on that pool only, so a pool rebuilt after
        // shutdown starts with no callback.
        getOrCreatePool().setCallback(callback);
    }
}
