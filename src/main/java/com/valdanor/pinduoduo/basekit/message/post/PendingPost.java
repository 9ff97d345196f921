/*
 * A pooled node that holds one message and the receiver it goes to, linked through next inside a
 * PendingPostQueue. obtain fills a node taken from the shared pool, and recycle returns it.
 */
package com.valdanor.pinduoduo.basekit.message.post;

import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.message.pool2.ObjectPool;

/**
 * 保存消息的任务体
 *
 */
final class PendingPost {

    private final static ObjectPool<PendingPost> pool = new ObjectPool<PendingPost>() {
        @Override
        public PendingPost create() {
            return newPendingPost();
        }

        public PendingPost newPendingPost() {
            return new PendingPost();
        }

        @Override
        public void recycle(PendingPost source) {
            clear(source);
        }

        // Clearing all three fields keeps pooled nodes from holding messages, receivers or other
        // nodes alive. It also stops a reused node from carrying a stale next link.
        public void clear(PendingPost source) {
            source.message = null;
            source.subscriber = null;
            source.next = null;
        }
    };

    Message2 message;

    MessageReceiver subscriber;

    PendingPost next;

    static PendingPost obtain(MessageReceiver subscriber, Message2 message) {
        PendingPost pendingPost = pool.acquire();
        pendingPost.message = message;
        pendingPost.subscriber = subscriber;
        return pendingPost;
    }

    static void recycle(PendingPost pendingPost) {
        pool.release(pendingPost);
    }
}
