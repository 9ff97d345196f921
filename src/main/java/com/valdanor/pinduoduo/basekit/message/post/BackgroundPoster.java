/*
 * Delivers posted messages one after another, from only one executor task at a time. enqueue
 * starts a task only when the executing flag is clear. run then drains the queue, waiting up to a
 * second for more posts before it clears the flag.
 */
package com.valdanor.pinduoduo.basekit.message.post;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

/**
 * 后台发送消息泵
 * 发送消息会在一条单独的线程排队执行
 */
public final class BackgroundPoster implements Poster, Runnable{
    private final PendingPostQueue queue;
    private final MessageCenter provider;

    private volatile boolean executing;

    public BackgroundPoster(MessageCenter provider) {
        this.queue = new PendingPostQueue();
        this.provider = provider;
    }

    public void enqueue(MessageReceiver subscriber, Message2 message) {
        PendingPost pendingPost = PendingPost.obtain(subscriber, message);
        synchronized (this) {
            queue.enqueue(pendingPost);
            // executing is checked and set under the same lock as run's final empty check. So a
            // post added while the loop is about to stop is either picked up by that loop or
            // starts a new task.
            if (!executing) {
                executing = true;
                provider.getExecutor().execute(ThreadBiz.HX, "BackgroundPoster#enqueue", this);
            }
        }
    }

    @Override
    public void run() {
        boolean drained = false;
        try {
            try {
                while (true) {
                    PendingPost pendingPost = queue.pollWithTimeout(1000);
                    if (pendingPost == null) {
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                executing = false;
                                drained = true;
                                return;
                            }
                        }
                    }
                    deliver(pendingPost);
                }
            } catch (InterruptedException e) {
                Logger2.logError(Thread.currentThread().getName() + " was interruppted", e);
            }
        } finally {
            // Resets the flag when the loop ended through interruption or an exception from
            // deliver, so the next enqueue can start a task again.
            if (!drained) {
                synchronized (this) {
                    executing = false;
                }
            }
        }
    }
}
