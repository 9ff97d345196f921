/*
 * Prestarts core threads one at a time, stopping early once prestartCoreThread returns false
 * because all are running.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolUtils {
    public static void prestartCoreThreads(ThreadPoolExecutor exec, int corePoolSize) {
        for (int i = 0; i < corePoolSize; i++) {
            if (!exec.prestartCoreThread()) {
                break;
            }
        }
    }
}
