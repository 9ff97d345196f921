package com.valdanor.pinduoduo.threadpool;

/**
 * Names of dedicated single threads, each a SubThreadBiz; see ThreadPool.singleThread.
 */
public final class ThreadName {
    public static final SubThreadBiz MangoFetcher = SubThreadBiz.MangoFetcher;

    private ThreadName() {
    }
}
