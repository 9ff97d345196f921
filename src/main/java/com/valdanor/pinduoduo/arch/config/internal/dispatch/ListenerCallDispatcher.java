/*
 * Schedules a listener callback either as a UI-thread task or as a compute-pool task, using name
 * as the task's label.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public abstract class ListenerCallDispatcher {

    public void callListeners(boolean runOnUiThread, Runnable runnable, String name) {
        if (runOnUiThread) {
            ThreadPool.getInstance().uiTask(ThreadBiz.BS, name, runnable);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, name, runnable);
        }
    }
}
