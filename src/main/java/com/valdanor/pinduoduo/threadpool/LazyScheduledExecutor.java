/*
 * Wraps a ScheduledThreadPoolExecutor that is built only when a call first needs it, inside the
 * synchronized getOrCreatePool. Every task method goes through getOrCreatePool, ignores its
 * ThreadBiz and id arguments, and forwards to the pool. shutdown drops the pool reference, so the
 * next task call builds a new pool. isShutdown and getLargestPoolSize treat a null pool as shut
 * down and as size 0.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ScheduledExecutor created lazily, 8 threads by default.
 */
class LazyScheduledExecutor implements PddScheduledExecutor {
    private ScheduledThreadPoolExecutor pool;
    private final int poolSize;
    private final ThreadBiz threadBiz;
    private final SubThreadBiz subThreadBiz;
    private final String threadNamePrefix;
    /**
     * Read only while the pool is being built; changing it afterwards does not affect a pool that
     * already exists.
     */
    long keepAliveSeconds = 60;

    LazyScheduledExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int poolSize, String threadNamePrefix) {
        this.poolSize = poolSize;
        this.subThreadBiz = subThreadBiz;
        this.threadBiz = threadBiz;
        this.threadNamePrefix = threadNamePrefix;
    }

    LazyScheduledExecutor(ThreadBiz threadBiz) {
        this(threadBiz, 8);
    }
    LazyScheduledExecutor(ThreadBiz threadBiz, int poolSize) {
        this(threadBiz, poolSize, "default");
    }


    LazyScheduledExecutor(ThreadBiz threadBiz, SubThreadBiz subThreadBiz, int poolSize) {
        this(threadBiz, subThreadBiz, poolSize, "default");
    }

    LazyScheduledExecutor(ThreadBiz threadBiz, int poolSize, String threadNamePrefix) {
        this(threadBiz, null, poolSize, threadNamePrefix);
    }

    /**
     * Synchronized so that two threads making their first call at the same moment create one pool,
     * not two.
     */
    synchronized ScheduledThreadPoolExecutor getOrCreatePool() {
        if (pool == null) {
            pool = new ScheduledThreadPoolExecutor(poolSize, new ThreadFactory() {
                private final AtomicInteger threadNumber = new AtomicInteger(0);
                @Override
                public Thread newThread(Runnable r) {
                    // The counter starts at 0 and is incremented before use, so the third thread
                    // with prefix default is named threadBiz.name() followed by "#default-3".
                    return new Thread(r, threadBiz.name() + "#" + threadNamePrefix + "-" + threadNumber.incrementAndGet());
                }
            });
            // Keep-alive is set before core timeout is enabled, because
            // allowCoreThreadTimeOut(true) throws IllegalArgumentException when keep-alive is not
            // positive. With timeout enabled, idle threads of all poolSize exit after 60 seconds.
            pool.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
            pool.allowCoreThreadTimeOut(true);
        }
        return pool;
    }

    @Override
    public void execute(ThreadBiz threadBiz, String id, Runnable command) {
        // A zero-delay schedule runs the command as soon as a thread is free. The returned future
        // is dropped, so anything the command throws is held in that future and never reaches the
        // caller.
        getOrCreatePool().schedule(command, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    public Future<?> submit(ThreadBiz threadBiz, String id, Runnable command) {
        return getOrCreatePool().schedule(command, 0, TimeUnit.NANOSECONDS);
    }

    @Override
    public <V> Future<V> submit(ThreadBiz threadBiz, String id, Callable<V> callable) {
        return getOrCreatePool().submit(callable);
    }

    @Override
    public <V> Future<V> scheduleTask(ThreadBiz threadBiz, String id, Callable<V> callable, long delay, TimeUnit unit) {
        return getOrCreatePool().schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleTask(ThreadBiz threadBiz, String id, Runnable command, long delay, TimeUnit unit) {
        return getOrCreatePool().schedule(command, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz threadBiz, String id, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return getOrCreatePool().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public synchronized void shutdown() {
        ScheduledThreadPoolExecutor pool = this.pool;
        if (pool != null) {
            pool.shutdown();
        }
        this.pool = null;
    }

    @Override
    public boolean isShutdown() {
        ScheduledThreadPoolExecutor pool = this.pool;
        return pool == null || pool.isShutdown();
    }

    @Override
    public void prestartCoreThreads(int corePoolSize) {
        // Builds the pool if none exists. Started threads still exit after keepAliveSeconds of
        // idling, because core timeout is on.
        ThreadPoolUtils.prestartCoreThreads(getOrCreatePool(), corePoolSize);
    }

    @Override
    public synchronized int getLargestPoolSize() {
        if (pool == null) {
            return 0;
        }
        return pool.getLargestPoolSize();
    }
}
