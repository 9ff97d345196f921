package com.valdanor.pinduoduo.basekit.message.thread;

/**
 * The thread a receiver gets its messages on.
 */
public enum ThreadMode {
    /**
     * The sender's thread.
     */
    POSTING,
    /**
     * The main thread; at once when sent from it, else posted.
     */
    MAIN,
    /**
     * Always posted to the main thread, in the order sent.
     */
    MAIN_ORDERED,
    /**
     * One background thread in the order sent; at once when sent from a background thread.
     */
    BACKGROUND,
    /**
     * A pool thread of its own for each message.
     */
    ASYNC
}
