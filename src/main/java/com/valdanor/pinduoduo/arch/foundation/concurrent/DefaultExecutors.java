/*
 * Provides the two default executors behind Schedulers. One runs tasks inline on the calling
 * thread; the other hands tasks to the app-wide ThreadPool as I/O work. Each accessor returns a
 * new Executor object from a lazily created shared instance.
 */
package com.valdanor.pinduoduo.arch.foundation.concurrent;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.Executor;

public class DefaultExecutors {


    static Executor directExecutor() {
        return sharedInstance().newDirectExecutor();
    }

    static Executor ioExecutor() {
        return sharedInstance().newIoExecutor();
    }


    private static DefaultExecutors instance;

    /**
     * The inner null check under the class lock keeps two racing threads from both constructing
     * the shared instance.
     */
    private static DefaultExecutors sharedInstance() {
        if (instance == null) {
            synchronized (DefaultExecutors.class) {
                if (instance == null) {
                    instance = new DefaultExecutors();
                }
            }
        }
        return instance;
    }

    protected Executor newIoExecutor() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // Every task is submitted as an I/O task tagged with ThreadBiz.Tool and the name
                // "foundation".
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "foundation", command);
            }
        };
    }

    protected Executor newDirectExecutor() {
        // Runs the command synchronously on whichever thread calls execute.
        return Runnable::run;
    }
}
