/*
 * Delivers each posted message on the executor from MessageCenter. Every enqueue adds a
 * PendingPost to the queue and submits one task, and each task polls and delivers one post.
 */
package com.valdanor.pinduoduo.basekit.message.post;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

public class AsyncPoster implements Poster, Runnable{
    private final PendingPostQueue queue;
    private final MessageCenter provider;

    public AsyncPoster(MessageCenter provider) {
        this.queue = new PendingPostQueue();
        this.provider = provider;
    }

    public void enqueue(MessageReceiver subscriber, Message2 message) {
        PendingPost pendingPost = PendingPost.obtain(subscriber, message);
        queue.enqueue(pendingPost);
        provider.getExecutor().execute(ThreadBiz.HX, "AsyncPoster#enqueue", this);
    }

    @Override
    public void run() {
        // A task takes whatever post is at the head when it runs, not necessarily the one its own
        // enqueue added. If tasks run in parallel, the delivery order is therefore not fixed.
        PendingPost pendingPost = queue.poll();
        if(pendingPost == null) {
            Logger2.error("AsyncPoster", "No pending post available");
            return;
        }
        deliver(pendingPost);
    }
}
