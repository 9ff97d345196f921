/*
 * Gives every poster a shared way to hand a post to its receiver.
 */
package com.valdanor.pinduoduo.basekit.message.post;

import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

/**
 * 消息分发
 *
 */
public interface Poster {
    /**
     * The fields are read before recycle because the pool clears them. The node goes back to the
     * pool before onReceive runs.
     */
    default void deliver(PendingPost pendingPost) {
        Message2 message = pendingPost.message;
        MessageReceiver subscriber = pendingPost.subscriber;
        PendingPost.recycle(pendingPost);
        // 最后将消息发出去
        subscriber.onReceive(message);
    }
}
