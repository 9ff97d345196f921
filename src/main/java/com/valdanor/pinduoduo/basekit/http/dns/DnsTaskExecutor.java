package com.valdanor.pinduoduo.basekit.http.dns;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Runs HttpDNS fetches off the caller's thread, on the network io pool.
 */
public class DnsTaskExecutor {
    private static final DnsTaskExecutor INSTANCE = new DnsTaskExecutor();

    public static DnsTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Network, "DnsTaskExecutor#fetch", task);
    }
}
