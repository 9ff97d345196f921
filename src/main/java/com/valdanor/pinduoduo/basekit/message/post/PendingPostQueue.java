/*
 * FIFO queue of PendingPost nodes chained through next, with head and tail guarded by the queue's
 * own monitor.
 */
package com.valdanor.pinduoduo.basekit.message.post;

import com.valdanor.core.log.Logger2;

/**
 * 保存消息发送的消息泵队列
 *
 */
final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            Logger2.error("PendingPostQueue", "null cannot be enqueued");
            return;
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            head = tail = pendingPost;
        } else {
            // Head and tail are expected to be both set or both null. With a head but no tail, the
            // post is logged and not added.
            Logger2.error("PendingPostQueue", "Head present, but no tail");
            return;
        }
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    synchronized PendingPost pollWithTimeout(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            // Waits at most once. A timeout or an early wakeup falls through to poll, which may
            // then return null.
            wait(maxMillisToWait);
        }
        return poll();
    }
}
