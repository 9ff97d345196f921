/*
 * Keeps a self-rescheduling refresh of the network info running on the Network worker handler.
 * Each network start or change, and each run of the task, cancels the pending run and posts it
 * again after NetworkMonitor's timeout. A network event therefore pushes the next periodic refresh
 * back. While the app is in the foreground a run reports an "at_intervals" change and re-reads
 * connectivity; in the background it only reschedules.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.app.Application;
import android.app.PddActivityThread;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Connectivity 变化或一定时间间隔后刷新缓存。
 * */
public class NetworkCacheRefreshUtil {
    /**
     * Written by the start and change events and after each foreground refresh.
     */
    private static boolean networkAvailable = true;
    private static Runnable refreshRunnable;
    /**
     * Read again at the start of each run, so the background check in the runnable uses the
     * current state.
     */
    private static boolean isForeground = AppForegroundUtils.isAppForeground(PddActivityThread.getApplication());

    static void refreshNow() {
        scheduleRefresh();
    }

    public static void onNetworkStart(boolean connected) {
        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkStart " + connected);
        networkAvailable = connected;
        scheduleRefresh();
    }

    public static void onNetworkChanged(boolean connected) {
        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "onNetworkChanged " + connected);
        networkAvailable = connected;
        scheduleRefresh();
    }

    /**
     * Built lazily once, so removeCallbacks and postDelayed always get the same Runnable instance.
     * With a new instance each time, earlier posts would not be cancelled and several refresh
     * loops would pile up.
     */
    private static Runnable getRefreshRunnable() {
        if (refreshRunnable == null) {
            refreshRunnable = new NoLogRunnable() {
                @Override
                public void run() {
                    // In the background the refresh is skipped, but the next check is still
                    // scheduled, so refreshes start again once the app is back in the foreground.
                    isForeground = AppForegroundUtils.isAppForeground(PddActivityThread.getApplication());
                    if (!isForeground) {
                        Logger2.info("NetworkUtils.NetworkCacheRefreshUtil", "don't refreshNetworkCache when app background");
                        refreshNow();
                        return;
                    }
                    Application application = PddActivityThread.getApplication();

                    NetworkUtils.reportNetworkChange("at_intervals", null);
                    // This runs on the worker thread, so NetworkUtils.isConnected asks
                    // NetworkInfoProvider rather than the main-thread cache.
                    networkAvailable = NetworkUtils.isConnected(application);
                    // Re-posting at the end keeps the loop alive; without it, refreshes would only
                    // follow network events.
                    refreshNow();
                }
            };
        }
        return refreshRunnable;
    }

    private static void scheduleRefresh() {
        PddHandler workerHandler = ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network);
        // Removing first keeps at most one run pending. For example, with a 30000 ms timeout and a
        // change arriving 25 s after the last post, the pending run is dropped and the next one
        // fires 30 s after the change.
        workerHandler.removeCallbacks(getRefreshRunnable());
        workerHandler.postDelayed("NetworkCacheRefreshUtil#pendingRefreshNetworkCache", getRefreshRunnable(), NetworkMonitor.getInstance().getTimeoutMillis());
    }
}
