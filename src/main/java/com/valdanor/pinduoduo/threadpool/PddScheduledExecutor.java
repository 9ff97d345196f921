package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * PddExecutor that can also run tasks after a delay or repeatedly.
 */
public interface PddScheduledExecutor extends PddExecutor {
    ScheduledFuture<?> scheduleTask(ThreadBiz biz, String id, Runnable command, long delay, TimeUnit unit);

    <V> Future<V> scheduleTask(ThreadBiz biz, String id, Callable<V> callable, long delay, TimeUnit unit);

    ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String id, Runnable command, long initialDelay, long delay, TimeUnit unit);
}
