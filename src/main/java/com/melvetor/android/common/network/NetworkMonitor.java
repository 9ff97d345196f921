/*
 * Singleton that starts connectivity detection once and fans each network refresh out to
 * registered ConnectivityListeners on IO tasks. Queries for connectivity, timeout and permissions
 * go to an optional HealthProbe built reflectively from callbackClass in the constructor, with
 * fixed fallbacks when there is none. onConnectivityChanged only updates that probe; listeners are
 * notified only from onNetworkRefreshed.
 */
package com.melvetor.android.common.network;

import android.app.PddActivityThread;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.melvetor.android.common.probe.HealthProbe;
import com.valdanor.basiccomponent.connectivity.ConnectivityListener;
import com.valdanor.basiccomponent.connectivity.ConnectivityObserverManager;
import com.valdanor.basiccomponent.connectivity.network.NetworkChangeListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkMonitor implements NetworkChangeListener.NetworkChangeCallback {
    private static volatile NetworkMonitor instance = null;
    private static Class<? extends HealthProbe> callbackClass = null;
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList();
    /**
     * Guards detection so that startDetection runs at most once per instance.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private HealthProbe callback;
    private final NetworkChangeListener connectivityMonitor;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private NetworkMonitor() {
        connectivityMonitor = new NetworkChangeListener(PddActivityThread.getApplication(), this);
        // The probe is created only here, so callbackClass must be set before the first
        // getInstance call to have any effect.
        createCallback();
    }

    private void createCallback() {
        try {
            Class<? extends HealthProbe> clz = callbackClass;
            if (clz != null) {
                // Needs an accessible no-argument constructor; if instantiation throws an
                // Exception, it is logged and callback stays null.
                callback = clz.newInstance();
            }
        } catch (Exception e) {
            Logger2.error("NetworkUtils.NetworkMonitor", "callback throw " + SafeCollections.describe(e));
        }
    }

    private void registerInternal() {
        // compareAndSet lets only the first of several racing register calls start detection.
        if (registered.compareAndSet(false, true)) {
            ConnectivityObserverManager.getInstance().startDetection(connectivityMonitor);
        }
    }

    public void register() {
        if (registered.get()) {
            return;
        }
        // On the main thread the work moves to an IO task. Several tasks may be posted before the
        // flag flips, but registerInternal dedupes them.
        if (android.os.Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "NetworkMonitor#register", new Runnable() {
                @Override
                public void run() {
                    registerInternal();
                }
            });
        } else {
            registerInternal();
        }
    }

    public int getTimeoutMillis() {
        HealthProbe probe = callback;
        int result = 20000; // 20s
        if (probe != null) {
            // A positive probe code wins, and 0 or a negative code falls back to 20000; for
            // example, 5000 gives 5000 and -1 gives 20000.
            int timeout = probe.getCode();
            if (timeout > 0) {
                return timeout;
            }
            return result;
        }
        return result;
    }

    // 判断有没有网络可用，是用户提供的判断逻辑
    public boolean isConnected() {
        HealthProbe probe = callback;
        // Without a probe the answer is always false.
        boolean result = false;
        if (probe != null) {
            return probe.isHealthy();
        }
        return result;
    }

    public boolean isPermissionGranted(String method, String value) {
        try {
            HealthProbe probe = callback;
            boolean result = false;
            if (probe == null) {
                // Without a probe, method is treated as an Android permission name and checked for
                // the app context; value is unused on this path.
                result = ActivityCompat.checkSelfPermission(
                    NewBaseApplication.getContext(), method
                ) == PackageManager.PERMISSION_GRANTED;
            } else {
                return probe.matches(method, value);
            }
            return result;
        } catch (Throwable th) {
            Logger2.info("NetworkUtils.NetworkMonitor", "isPermissionGranted throw:" + th);
            return false;
        }
    }

    // 主动添加一个网络可用性改变的回调
    public void addListener(ConnectivityListener listener) {
        // Adding a listener also starts detection if it has not started yet.
        register();
        synchronized (this) {
            // Duplicates are rejected under the instance lock, so each listener is notified once
            // per refresh.
            if (listeners.contains(listener)) {
                Logger2.info("NetworkUtils.NetworkMonitor", "register listener again, return");
            } else {
                listeners.add(listener);
            }
        }
    }

    // 主动删除一个网络可用性改变的回调
    public void removeListener(ConnectivityListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onNetworkRefreshed() {
        // Moves off the caller's thread before touching the list.
        ThreadPool.getInstance().ioTask(
            ThreadBiz.Network, "NetworkMonitor#onNetworkChanged",
            () -> notifyListeners()
        );
    }

    private void notifyListeners() {
        synchronized (this) {
            List<ConnectivityListener> listeners = this.listeners;
            if (listeners != null) {
                if (!listeners.isEmpty()) {
                    Iterator iterator = SafeCollections.iterator(listeners);
                    while (iterator.hasNext()) {
                        ConnectivityListener l = (ConnectivityListener) iterator.next();
                        // Each listener gets its own IO task, so a slow listener does not hold up
                        // the others or the lock, which is released once all tasks are posted.
                        ThreadPool.getInstance().ioTask(
                            ThreadBiz.Network,
                            "OnNetworkChangeListener#onNetworkChanged",
                            () -> notifyListener(l)
                        );
                    }
                }
            }
        }
    }

    private static void notifyListener(ConnectivityListener listener) {
        if (listener != null) {
            listener.onNetworkChanged();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only the probe learns the new state; without a probe the value is dropped.
        HealthProbe probe = callback;
        if (probe != null) {
            probe.setActive(isConnected);
        }
    }
}
