package com.valdanor.pinduoduo.event.executor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The pipeline's two threads. The core thread does the storage work (loading, saving and
 * deleting logs); the background thread routes events and owns every DomainReporter queue, so
 * that queue state is only touched from one thread.
 */
public class EventExecutor {

    private static final Worker CORE = new Worker("Event#Core");
    private static final Worker BACKGROUND = new Worker("Event#Background");

    public static Worker getCoreExecutor() {
        return CORE;
    }

    public static Worker getStorageHandler() {
        return CORE;
    }

    public static Worker getBackgroundExecutor() {
        return BACKGROUND;
    }

    public static Worker getReportHandler() {
        return BACKGROUND;
    }

    /**
     * A handler on its own thread, started on first use. The task name only labels the task;
     * the runnable itself is posted, so removeCallbacks finds it.
     */
    public static class Worker {
        private final String threadName;
        private volatile Handler handler;

        Worker(String threadName) {
            this.threadName = threadName;
        }

        public void prestart() {
            getHandler();
        }

        public void post(String name, Runnable task) {
            getHandler().post(task);
        }

        public void postDelayed(String name, Runnable task, long delayMillis) {
            getHandler().postDelayed(task, delayMillis);
        }

        public void removeCallbacks(Runnable task) {
            getHandler().removeCallbacks(task);
        }

        private Handler getHandler() {
            if (handler == null) {
                synchronized (this) {
                    if (handler == null) {
                        HandlerThread thread = new HandlerThread(threadName);
                        thread.start();
                        handler = new Handler(thread.getLooper());
                    }
                }
            }
            return handler;
        }
    }
}
