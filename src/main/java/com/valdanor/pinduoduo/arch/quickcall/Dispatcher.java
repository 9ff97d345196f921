package com.valdanor.pinduoduo.arch.quickcall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the blocking part of QuickCall requests that wait with an outer timeout. Threads are made
 * on demand and end after 60 s idle.
 */
public final class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    private ExecutorService executorService;

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized ExecutorService executorService() {
        if (executorService == null) {
            final AtomicInteger count = new AtomicInteger();
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "QuickCall Dispatcher " + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executorService;
    }
}
