/*
 * Lazily builds one shared handler for network work, bound to the looper of the thread pool's
 * QuickCall sub-business handler thread and tagged with the Network business. Double-checked
 * locking on the class with a volatile field means the handler is built once and other threads see
 * it fully built.
 */
package com.valdanor.pinduoduo.net_interface.hera;

import android.os.HandlerThread;

import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class NetworkHandlerProvider {

    private static volatile PddHandler handler;

    public static PddHandler getHandler() {
        if (handler == null) {
            synchronized (NetworkHandlerProvider.class) {
                if (handler == null) {
                    HandlerThread handlerThread = ThreadPool.getInstance().
                            obtainSubBizHandlerThread(SubThreadBiz.QuickCall);
                    handler = HandlerBuilder.generate(ThreadBiz.Network, handlerThread.getLooper()).build();
                }
            }
        }
        return handler;
    }
}
