package com.valdanor.pinduoduo.event.db;

import com.valdanor.pinduoduo.event.executor.EventExecutor;

/**
 * Sets up the executor that the stored logs are read and written on.
 */
public class ExecutorInitializer {

    /**
     * @param prestart start the executor's thread now rather than on its first task
     */
    public static void init(EventExecutor.Worker executor, boolean prestart) {
        if (executor != null && prestart) {
            executor.prestart();
        }
    }
}
