/*
 * Public entry point for network state. Each query picks its source by thread: on the main thread
 * it reads the NetworkCacheUtils snapshot, and elsewhere it asks NetworkInfoProvider. The Wi-Fi
 * property helpers build on getWifiInfo and return null or 0 when no Wi-Fi info is available.
 * Loading the class queues registration of NetworkMonitor on an io thread, followed by a
 * "register_end" refresh. Connectivity listeners are attached through NetworkMonitor.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.android.common.network.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.ConnectivityListener;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.location.LocationApiAdapter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

@SuppressWarnings("all")
public class NetworkUtils {

    /**
     * Read once by NetworkInfoUtils when that class initializes, so reassigning it afterwards has
     * no effect there.
     */
    public static String defaultNetworkType = "NON_NETWORK";

    static {
        // Runs asynchronously, so registration is not necessarily done when the first method of
        // this class returns.
        ThreadPool.getInstance().ioTask(ThreadBiz.BC, "NetworkUtils#register", new Runnable() {
            @Override
            public void run() {
                NetworkMonitor.getInstance().register();
                // Runs after register, so this first refresh follows a completed registration.
                reportNetworkChange("register_end", null);
            }
        });
    }

    /**
     * The shown callers pass "register_end", "network_changed" and "at_intervals". networkState is
     * null except for "network_changed".
     */
    public static void reportNetworkChange(String source, NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        NetworkInfoProvider.refreshNetworkInfo(source, networkState);
    }

    @Nullable
    public static String getNetTypeString(@NonNull Context context) {
        // The context argument is not read. Main-thread callers get the cached snapshot and other
        // threads get NetworkInfoProvider's values, so the two can differ until the cache is next
        // set.
        if (isMainThread()) {
            return NetworkCacheUtils.getNetTypeString();
        } else {
            return NetworkInfoProvider.getInstance().getNetTypeString();
        }
    }

    @CheckResult
    public static int getNetWorkType(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetWorkType();
        } else {
            return NetworkInfoProvider.getInstance().getNetWorkType();
        }
    }

    @CheckResult
    public static boolean isWap(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isWap();
        } else {
            return NetworkInfoProvider.getInstance().isWap();
        }
    }

    @CheckResult
    public static boolean isWifi(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isWifi();
        } else {
            return NetworkInfoProvider.getInstance().isWifi();
        }
    }

    @Nullable
    public static WifiInfo getWifiInfo(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getWifiInfo();
        } else {
            // Off the main thread, the A/B flag (default false) picks the source passed to
            // NetworkInfoProvider.getWifiInfo: null when enabled, "network" otherwise.
            if (AbTestManager.getAbTest().isFlowControl("ab_get_wifi_info_with_biz_scene", false)) {
                return NetworkInfoProvider.getWifiInfo(null);
            }
            return NetworkInfoProvider.getWifiInfo("network");
        }
    }

    @CheckResult
    public static boolean isConnected(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isConnected();
        } else {
            return NetworkInfoProvider.getInstance().isConnected();
        }
    }

    @Nullable
    public static String getNetTypeStringForStat() {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetTypeStringForStat();
        } else {
            return NetworkInfoProvider.getInstance().getNetTypeStringForStat();
        }
    }


    @CheckResult
    public static int getStatisticsNetType() {

        if (isMainThread()) {
            return NetworkCacheUtils.getStatisticsNetType();
        } else {
            return NetworkInfoProvider.getInstance().getStatisticsNetType();
        }
    }

    @Nullable
    public static String getWifiInfoProperty(@NonNull Context context, @NonNull String source) {
        // The SSID from the snapshot or provider is preferred. The WifiInfo is only consulted when
        // that SSID is null or empty.
        String ssid = getSsid(context);
        if (!TextUtils.isEmpty(ssid)) {
            return ssid;
        }
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            return LocationApiAdapter.getSsid(wifiInfo, source);
        }
        return null;
    }

    @Nullable
    static String getSsid(@NonNull Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getSsidFromNetwork();
        } else {
            return NetworkInfoProvider.getInstance().getSsid();
        }
    }

    @Nullable
    public static String getWifiStringProperty(@NonNull Context context, @NonNull String source) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            return LocationApiAdapter.getBssid(wifiInfo, source);
        } else {
            return null;
        }
    }

    @CheckResult
    public static int getWifiIntProperty(@NonNull Context context, @NonNull String source) {
        WifiInfo wifiInfo = getWifiInfo(context);
        // Without a WifiInfo this returns 0 rather than asking LocationApiAdapter.
        if (wifiInfo != null) {
            return LocationApiAdapter.getRssi(wifiInfo, source);
        } else {
            return 0;
        }
    }

    @CheckResult
    public static int getWifiFlagProperty(@NonNull Context context, @NonNull String source) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            return LocationApiAdapter.getLinkSpeed(wifiInfo, source);
        } else {
            return 0;
        }
    }

    public static boolean isMainThread() {
        // A thread without a Looper has a null myLooper, so it takes the non-main path.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void registerConnectivityListener(ConnectivityListener connectivityListener) {
        // Listeners are held by NetworkMonitor, not by this class, so removal must also go through
        // NetworkMonitor.
        NetworkMonitor.getInstance().addListener(connectivityListener);
    }

    public static void unregisterConnectivityListener(ConnectivityListener connectivityListener) {
        NetworkMonitor.getInstance().removeListener(connectivityListener);
    }
}
