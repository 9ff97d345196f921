package com.valdanor.basiccomponent.cdn;

import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One-shot timeouts of the parallel CDN fetch.
 */
public class CdnTimer {

    public abstract static class Task implements Runnable {
        private long delay;
        private TimeUnit unit = TimeUnit.SECONDS;
        private ScheduledFuture<?> future;
        private volatile boolean stopped;

        public abstract void onTimeout();

        public void setTimeout(long delay, TimeUnit unit) {
            this.delay = delay;
            this.unit = unit;
        }

        public synchronized void start() {
            stopped = false;
            future = ThreadPool.getInstance().scheduleTask(ThreadBiz.Image, "CdnTimer#timeout", this, delay, unit);
        }

        /**
         * A timeout that has not fired yet never fires after this.
         */
        public synchronized void stop() {
            stopped = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }

        @Override
        public void run() {
            if (!stopped) {
                onTimeout();
            }
        }
    }
}
