/*
 * Tracks connected state and network type to turn raw change events into debounced connectivity
 * callbacks. start queues an initial read on an io thread. Each handleConnectionChange refreshes
 * the shared network info, tells the callback the info was refreshed, and reschedules a refresh
 * 500 ms later on the Network worker handler. That delayed refresh re-reads state and feeds
 * NetworkCacheRefreshUtil. It calls onConnectivityChanged only when the connected flag or the type
 * differs from the previous read.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.content.Context;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description 内部监听网络变化
 */
public class NetworkChangeListener {

    private final Context context;

    private final NetworkChangeCallback callback;

    /**
     * Replaced with a new object on each read rather than updated in place. It is null until
     * initNetworkInfo runs.
     */
    private AtomicBoolean connected;

    private AtomicInteger networkType;

    private boolean notifyEnabled = true;

    public NetworkChangeListener(Context context, NetworkChangeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        // Queued rather than run inline, so connected and networkType stay null until the io task
        // runs.
        ThreadPool.getInstance().ioTask(ThreadBiz.Network, "InternalNetworkChangeListener#onStartUp", this::initNetworkInfo);
    }

    /**
     * Synchronized like refreshNetworkInfo, so the two never interleave their swaps of connected
     * and networkType.
     */
    private synchronized void initNetworkInfo() {
        connected = new AtomicBoolean(NetworkUtils.isConnected(context));
        networkType = new AtomicInteger(NetworkUtils.getNetWorkType(context));

        NetworkCacheRefreshUtil.onNetworkStart(connected.get());
        Logger2.info("NetworkUtils.InternalNetworkChangeListener", "init network info,isConnected:" + connected + ",networkType:" + networkType);
    }

    public void handleConnectionChange(NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        NetworkUtils.reportNetworkChange("network_changed", networkState);

        // Called for every event before the debounce, so these notifications are never coalesced.
        callback.onNetworkRefreshed();

        if (!notifyEnabled) {
            return;
        }

        // Cancel then re-post, so a burst of events ends in one refresh 500 ms after the last
        // event. For example, events at 0, 200 and 400 ms give a single refresh at about 900 ms.
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network).removeCallbacks(getNotifyRunnable());
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network).postDelayed("InternalNetworkChangeListener#notifyNetChanged", getNotifyRunnable(), 500L);
    }

    private Runnable notifyRunnable;

    private Runnable getNotifyRunnable() {
        if (notifyRunnable == null) {
            // Cached so removeCallbacks receives the same instance that was posted. A fresh method
            // reference each time would not match the pending post.
            notifyRunnable = this::refreshNetworkInfo;
        }
        return notifyRunnable;
    }

    private synchronized void refreshNetworkInfo() {
        // The old objects are kept as they are, because the fields get new objects below and the
        // old values stay readable through them.
        AtomicBoolean oldConnected = connected;
        AtomicInteger oldNetworkType = networkType;
        connected = new AtomicBoolean(NetworkUtils.isConnected(context));

        networkType = new AtomicInteger(NetworkUtils.getNetWorkType(context));

        Logger2.info("NetworkUtils.InternalNetworkChangeListener", "onNetwork changed, type: " + networkType + " isConnected: " + connected +
                " lastType:" + oldNetworkType + " wasConnected:" + oldConnected);
        NetworkCacheRefreshUtil.onNetworkChanged(connected.get());

        // A null old value, as after a refresh that runs before initialization, counts as a
        // change. The first such refresh therefore always calls back.
        if (!isSameConnected(oldConnected, connected) || !isSameNetworkType(oldNetworkType, networkType)) {
            // A type of -1 counts as disconnected even when the connected flag is true.
            boolean isNetworkConnected = connected.get() && networkType.get() != -1;
            callback.onConnectivityChanged(isNetworkConnected);
        }
    }

    private boolean isSameConnected(AtomicBoolean lastConnected, AtomicBoolean nowConnected) {
        return lastConnected != null && nowConnected != null && lastConnected.get() == nowConnected.get();
    }

    private boolean isSameNetworkType(AtomicInteger lastNetworkType, AtomicInteger nowNetworkType) {
        return lastNetworkType != null && nowNetworkType != null && lastNetworkType.get() == nowNetworkType.get();
    }

    public interface NetworkChangeCallback {
        void onConnectivityChanged(boolean isConnected);

        void onNetworkRefreshed();
    }
}
