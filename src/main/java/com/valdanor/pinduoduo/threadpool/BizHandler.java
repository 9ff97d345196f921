package com.valdanor.pinduoduo.threadpool;

import android.os.Message;

/**
 * Message handler of a business thread; PddHandler is the implementation.
 */
public interface BizHandler {
    Message obtainMessage(String name, int what);

    boolean sendMessage(String name, Message msg);

    /**
     * Same contract as PddHandler.HandleCallback, so ThreadPool.newHandler takes it.
     */
    interface Callback extends PddHandler.HandleCallback {
    }
}
