package com.bumptech.glide.load.engine.executor;

import com.bumptech.glide.monitor.ExecutorStats;
import com.bumptech.glide.monitor.FrameListener;

import java.util.concurrent.Future;

public interface TaskService {

    /**
     * Disk cache and source work get separate services, each with its own thread count.
     */
    interface TaskServiceFactory {

        TaskService createDiskCacheService(int threadCount);

        TaskService createSourceService(int threadCount);
    }
    /**
     * The default factory passes the thread count through and labels each service by its role.
     */
    TaskServiceFactory DEFAULT_FACTORY = new TaskServiceFactory() {
        @Override
        public TaskService createDiskCacheService(int threadCount) {
            return new DefaultTaskService(threadCount,"diskCacheService");
        }

        @Override
        public TaskService createSourceService(int threadCount) {
            return new DefaultTaskService(threadCount,"sourceService");
        }
    };

    /**
     * Returns a future that can be used to cancel or track whether execution has completed for the
     * given runnable.
     *
     * @see java.util.concurrent.ExecutorService#submit(Runnable)
     */
    Future<?> submit(String displayName, Runnable runnable);

    /**
     * Notifies the executor that it should shut down.
     */
    void shutdown();

    void addListener(FrameListener listener);

    ExecutorStats getMonitor();

}
