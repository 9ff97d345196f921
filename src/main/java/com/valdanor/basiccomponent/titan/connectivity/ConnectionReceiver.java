/*
 * Listens for system connectivity-change broadcasts and tells registered listeners whether the
 * network has really changed. The first listener registration also registers the receiver, once
 * per process. Each broadcast is handed to the shared network handler, which reads the active
 * network and sorts it into no network, not connected, or connected. For a connected network it
 * compares against the previous one kept in the static lastNetworkInfo, lastWifiInfo and
 * wasConnected fields. The result is a true or false flag passed to every listener in the queue.
 */
package com.valdanor.basiccomponent.titan.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.util.NumberUtil;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionReceiver extends BroadcastReceiver {

    public static String logTag = "mars.ConnectionReceiver";
    /**
     * Set when the class loads; onReceive measures the startup filter window from this moment.
     */
    private static final long processStartTime = System.currentTimeMillis();

    /**
     * Becomes true after the first broadcast is seen, whether it was dropped or not, so the
     * startup filter drops at most one broadcast per process.
     */
    private static AtomicBoolean firstReceiveFlag = new AtomicBoolean(false);
    private static boolean registered = false;

    /**
     * Starts true so that a first not-connected state still notifies listeners once.
     */
    public static boolean wasConnected = true;

    /**
     * Snapshot of the last network seen by isNetworkChanged, cleared on disconnect so the next
     * connection counts as a change.
     */
    public static NetworkInfo lastNetworkInfo = null;
    public static PlatformComm.WifiInfo lastWifiInfo;

    private final Object registerLock = new Object();

    private static volatile ConnectionReceiver instance = null;

    /**
     * Double-checked lazy singleton; the volatile field makes the constructed instance visible to
     * other threads.
     */
    public static ConnectionReceiver getsIntance() {
        if (null == instance) {
            synchronized (ConnectionReceiver.class) {
                if (null == instance) {
                    instance = new ConnectionReceiver();
                }
            }
        }

        return instance;
    }

    public interface NetworkChangeListener {
      void onNetworkChanged(boolean networkTypeChanged);
    }

    /**
     * A concurrent queue lets listeners be added or removed while notifyListeners iterates on the
     * network handler thread.
     */
    ConcurrentLinkedQueue<NetworkChangeListener> listeners = new ConcurrentLinkedQueue<>();


    /**
     * The listener is queued before the registration check, so it stays queued even if registering
     * the receiver throws; a failed registration leaves registered false, and a later call tries
     * again.
     */
    public void registerNetworkListener(Context context, NetworkChangeListener networkChangeListener) {

      listeners.add(networkChangeListener);
      Logger2.i(logTag, "registerNetworkListener:%s",networkChangeListener);
      if(!registered ) {
        synchronized (registerLock) {
          if(!registered) {
            try {
              IntentFilter intentFilter = new IntentFilter();
              intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
              context.registerReceiver(this, intentFilter);
              registered = true;
            } catch (Throwable e) {
              Logger2.e(logTag, "registerNetworkListener:%s", SafeCollections.getMessage(e));
            }
            Logger2.i(logTag, "registerNetworkListener suc");
          }
        }
      }

    }

    public void unregisterNetworkListener(NetworkChangeListener networkChangeListener) {
      listeners.remove(networkChangeListener);
    }

    private void notifyListeners(boolean networkTypeChanged) {
      for (NetworkChangeListener listener : listeners) {
        if(listener != null) {
          listener.onNetworkChanged(networkTypeChanged);
        }

      }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        long now = System.currentTimeMillis();

        // skip the first broadcast received within the configured duration after process start
        long filterDuration = NumberUtil.parseLong(
                ConfigServiceProxy.getInstance().getConfiguration("titan.first_connection_on_receive_filter_duration", "3000")
                , 3000L);
        // With the default 3000 ms window, a broadcast 1200 ms after start with the flag still
        // false is dropped; another at 2000 ms passes because the flag is now true.
        if ((now - processStartTime) < filterDuration) {
            if (firstReceiveFlag.compareAndSet(false, true)) {
                Logger2.i(logTag, "filter first connect receiver, now:%d, processStartTime:%d, filterDuration:%d", now, processStartTime, filterDuration);
                return;
            }
        }

        // Also set when the window has already passed, so no later broadcast can be dropped as a
        // first one.
        firstReceiveFlag.set(true);

        // The work is posted to the network handler so onReceive, which runs on the main thread,
        // returns at once.
        if (context != null && intent != null) {
            //异步处理网络状态切听
            notifyNetworkChangeAsync(context);
        }
    }

    private void notifyNetworkChangeAsync(final Context context) {

        HandlerBuilder.shareHandler(ThreadBiz.Network).post("ConnectionReceiver#asyncNotifyNetworkChange", new Runnable() {
            @Override
            public void run() {
                dispatchActiveNetwork(context);
            }
        });
    }

    /**
     * Errors from getting the connectivity service or the active network are caught and only
     * logged, so listeners are not notified for that broadcast.
     */
    private void dispatchActiveNetwork(final Context context) {

        try {
            onNetworkInfoChanged(context, ((ConnectivityManager) SensitiveApiGuard.getSystemService(context, "connectivity")).getActiveNetworkInfo());
        } catch (Exception e) {
            Logger2.e(logTag, "ConnectionReceiver onReceive e:%s", Log.getStackTraceString(e));
        }

    }

    /**
     * With no active network, listeners get true on every call. With a network that is not
     * connected, they get true only on the change from connected. With a connected network, they
     * get the result of isNetworkChanged.
     */
    public void onNetworkInfoChanged(Context context, NetworkInfo activeNetInfo) {
        if (activeNetInfo == null) {
            lastNetworkInfo = null;
            lastWifiInfo = null;
            Logger2.i(logTag, "1 activeNetInfo:" + activeNetInfo);

            notifyListeners(true);
        } else if (activeNetInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
            if (wasConnected) {
                lastNetworkInfo = null;
                lastWifiInfo = null;
                Logger2.i(logTag, "2 activeNetInfo:" + activeNetInfo.toString());

                notifyListeners(true);
            }
            Logger2.i(logTag, "4 activeNetInfo:" + activeNetInfo.toString());
            wasConnected = false;
        } else {
            if (isNetworkChanged(context, activeNetInfo)) {
                Logger2.i(logTag, "3 activeNetInfo:" + activeNetInfo.toString());

                notifyListeners(true);
            } else {

                notifyListeners(false);
            }
            wasConnected = true;
        }

    }

    /**
     * On Wi-Fi, the network counts as the same only when the old and new Wi-Fi info are both
     * present and match on bssid, ssid and networkId. On any other type, it counts as the same
     * when the type and subtype match and the extra info is either equal and non-null on both
     * sides or null on both. A change updates the stored snapshots, so the next call compares
     * against this network.
     */
    public boolean isNetworkChanged(Context context, NetworkInfo activeNetInfo) {
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            PlatformComm.WifiInfo newWifiInfo = Titan.getAppDelegate().getBizFuncDelegate().getWifiInfo(context);
            if (newWifiInfo != null && lastWifiInfo != null) {
                if (TextUtils.equals(lastWifiInfo.bssid, newWifiInfo.bssid) &&
                        TextUtils.equals(lastWifiInfo.ssid, newWifiInfo.ssid) &&
                        lastWifiInfo.networkId == newWifiInfo.networkId) {
                    Logger2.i(logTag, "Same Wifi, do not NetworkChanged");
                    return false;
                }
            }

            // Reached on the first Wi-Fi check or when the Wi-Fi differs. A null newWifiInfo is
            // stored as well, so the next check also reports a change.
            lastWifiInfo = newWifiInfo;//update lastWifiInfo
        } else {
            if (lastNetworkInfo != null &&
                    (SensitiveApiGuard.getExtraInfo(lastNetworkInfo) != null && SensitiveApiGuard.getExtraInfo(activeNetInfo) != null
                            && SafeCollections.safeEquals(SensitiveApiGuard.getExtraInfo(lastNetworkInfo), (Object) SensitiveApiGuard.getExtraInfo(activeNetInfo)))
                    && lastNetworkInfo.getSubtype() == activeNetInfo.getSubtype()
                    && lastNetworkInfo.getType() == activeNetInfo.getType()) {
                return false;
            }

            // 判断两次都获取不到name的情况
            if ((lastNetworkInfo != null && SensitiveApiGuard.getExtraInfo(lastNetworkInfo) == null
                    && SensitiveApiGuard.getExtraInfo(activeNetInfo) == null)
                    && lastNetworkInfo.getSubtype() == activeNetInfo.getSubtype()
                    && lastNetworkInfo.getType() == activeNetInfo.getType()) {
                Logger2.i(logTag, "Same Network, do not NetworkChanged");
                return false;
            }

            // Cleared when leaving Wi-Fi, so a later return to the same Wi-Fi counts as a change.
            lastWifiInfo = null;
        }

        lastNetworkInfo = activeNetInfo; //update lastNetworkInfo
        return true;
    }

}
