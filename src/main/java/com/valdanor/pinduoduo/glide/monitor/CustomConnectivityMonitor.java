/*
 * Tracks network state for an image loader by adding a network-change listener between onStart and
 * onStop. It notifies the supplied ConnectivityListener on the main thread, and only when the
 * stored flag flips. The flag starts true and is refreshed on register, on the IO executor when
 * register runs on the main thread. The `registered` flag makes register and unregister
 * idempotent, and both do nothing while the global monitor-disabled switch is on.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.util.Clock;

import com.bumptech.glide.util.ImageUtils;

import android.content.Context;

import com.melvetor.android.common.util.NetworkUtils;
import com.bumptech.glide.Glide2;
import com.bumptech.glide.manager.ConnectivityMonitor;
import com.valdanor.core.log.Logger;

public class CustomConnectivityMonitor implements ConnectivityMonitor {
   
    private static final String TAG = "Image.CustomConnectivity";

    private final Context context;
    private final ConnectivityMonitor.ConnectivityListener listener;
    private boolean registered;
    /**
     * Assumed true until register or a network callback stores the result of
     * NetworkUtils.isMobileNetwork; it is written from the IO task, the callback and register, and
     * read on the main thread.
     */
    private boolean connected = true;

    public CustomConnectivityMonitor(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        // Keeps only the application context, so the caller's own context is not retained by this
        // monitor.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private final com.valdanor.basiccomponent.connectivity.ConnectivityListener connectivityListener =
            new com.valdanor.basiccomponent.connectivity.ConnectivityListener() {

                @Override
                public void onNetworkChanged() {
                    final long mTime = Clock.now();
                    // 判断当前网络改变前连接状态
                    final boolean wasConnected = connected;
                    connected = NetworkUtils.isMobileNetwork(context);
                    final long cost = Clock.elapsedSince(mTime);
                    Logger.d(TAG, "onNetworkChanged, isConnected:" + connected + ", cost:" + cost);
                    // Only a change posts work: true then true posts nothing, while true then
                    // false posts one runnable.
                    if (wasConnected != connected) {
                        com.valdanor.pinduoduo.threadpool.HandlerBuilder.generateMain(com.valdanor.pinduoduo.threadpool.ThreadBiz.Image).noLog().build()
                                .post("CustomConnectivityMonitor#onNetworkChanged", new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable reads the field when it runs, not a
                                        // captured copy, so a later callback that lands before it
                                        // runs decides the value passed on.
                                        Logger.i(TAG, "onNetworkChanged, isConnected:" + connected +
                                                ", cost:" + cost + ", total:" + Clock.elapsedSince(mTime));
                                        listener.onConnectivityChanged(connected);
                                    }
                                });
                    }
                }
            };

    private void register() {
        // While disabled, register leaves `registered` false, so the matching unregister also
        // returns early.
        if (Glide2.getInstance().isConnectivityMonitorDisabled()) {
            Logger.i(TAG, "register return");
            return;
        }
        
        if (registered) {
            return;
        }

        final long mTime = Clock.now();
        // On the main thread the first read goes to the IO executor, so the listener is added at
        // once while `connected` keeps its previous value until that task runs.
        if (ImageUtils.isMainThread()) {
            com.valdanor.pinduoduo.threadpool.ThreadPool.getInstance().getIoExecutor()
                    .execute(com.valdanor.pinduoduo.threadpool.ThreadBiz.Image, "CustomConnectivityMonitor#register", new Runnable() {
                        @Override
                        public void run() {
                            final long miTime = Clock.now();
                            connected = NetworkUtils.isMobileNetwork(context);
                            final long cost = Clock.elapsedSince(miTime);
                            Logger.i(TAG, "register, isConnected:" + connected + ", cost:" +
                                    cost + ", total:" + Clock.elapsedSince(mTime));
                        }
                    });
        } else {
            connected = NetworkUtils.isMobileNetwork(context);
            Logger.i(TAG, "register, isConnected:" + connected + 
                    ", total:" + Clock.elapsedSince(mTime));
        }
        NetworkUtils.addNetworkListener(connectivityListener);
        registered = true;
    }

    private void unregister() {
        if (Glide2.getInstance().isConnectivityMonitorDisabled()) {
            Logger.i(TAG, "unregister return");
            return;
        }

        // Skips removal when nothing was added, so a stop without a successful start does nothing.
        if (!registered) {
            return;
        }

        NetworkUtils.removeNetworkListener(connectivityListener);
        registered = false;
    }

    /**
     * True between a register that added the listener and the unregister that removed it.
     */
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }

    @Override
    public void onDestroy() {
        // Do nothing.
    }
}
