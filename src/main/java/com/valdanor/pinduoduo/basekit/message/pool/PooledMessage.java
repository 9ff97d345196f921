/*
 * Pooled message that carries a receiver and the thread mode to deliver on. Callers take an
 * instance with obtain, attach the receiver through setReceiver, read it back with getReceiver and
 * getThreadMode, and return the instance with recycle. The receiver is held weakly or strongly,
 * depending on the flag passed in. The pool's recycle hook clears both holders and restores the
 * defaults before the instance is reused.
 */
package com.valdanor.pinduoduo.basekit.message.pool;

import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.basekit.message.pool2.ObjectPool;
import com.valdanor.pinduoduo.basekit.message.thread.ThreadMode;

import java.lang.ref.WeakReference;

public class PooledMessage {
    public String tag;

    private MessageReceiver receiver;
    private WeakReference<MessageReceiver> weakReceiver;
    private boolean useWeakRef = true;
    private ThreadMode threadMode = defaultThreadMode;

    /**
     * Declared before pool, so the value is already set if the pool builds messages while the
     * class initializes.
     */
    public static final ThreadMode defaultThreadMode = ThreadMode.MAIN_ORDERED;

    private static final ObjectPool<PooledMessage> pool = new ObjectPool<PooledMessage>() {
        @Override
        public PooledMessage create() {
            return createMessage();
        }

        @Override
        public void recycle(PooledMessage message) {
            reset(message);
        }

        public PooledMessage createMessage() {
            return new PooledMessage();
        }

        // Clears both receiver holders so a reused message does not return the receiver from its
        // previous use; tag is not touched here and keeps its last value.
        public void reset(PooledMessage message) {
            message.receiver = null;
            message.weakReceiver = null;
            message.threadMode = defaultThreadMode;
            message.useWeakRef = true;
        }
    };

    /**
     * Package-private, so code outside this package gets instances through obtain.
     */
    PooledMessage() {
    }

    /**
     * Only one holder is written. With useWeakRef true the receiver can be garbage-collected, and
     * getReceiver then yields null.
     */
    public void setReceiver(MessageReceiver receiver, boolean useWeakRef, ThreadMode threadMode) {
        this.useWeakRef = useWeakRef;
        if (useWeakRef) {
            this.weakReceiver = new WeakReference<>(receiver);
        } else {
            this.receiver = receiver;
        }

        this.threadMode = threadMode;
    }


    public MessageReceiver getReceiver() {
        if (useWeakRef) {
            return weakReceiver != null ? weakReceiver.get() : null;
        } else {
            return receiver;
        }
    }

    public ThreadMode getThreadMode() {
        return threadMode;
    }

    public static PooledMessage obtain() {
        return pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }
}
