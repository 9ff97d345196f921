package com.valdanor.basiccomponent.connectivity.network;

import android.app.PddActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.location.LocationApiAdapter;

/**
 * Reads the network state from the system. Instance getters query it on every call (for callers
 * off the main thread); refreshNetworkInfo stores a snapshot in NetworkCacheUtils for the main
 * thread.
 */
class NetworkInfoProvider {
    private static final String TAG = "NetworkUtils.InfoProvider";
    private static final NetworkInfoProvider INSTANCE = new NetworkInfoProvider();

    static NetworkInfoProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the state the change notifier saw when given, else queries the system.
     */
    static void refreshNetworkInfo(String source, NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        NetworkInfoCache cache = networkState != null
                ? build(networkState.getNetworkInfo(), networkState.getCapabilities())
                : INSTANCE.query();
        NetworkCacheUtils.setCache(cache);
        NetworkCacheUtils.setWifiInfo(cache.isWifi ? getWifiInfo("network") : null);
        Logger2.info(TAG, "refreshNetworkInfo source:" + source + ", " + cache);
    }

    static WifiInfo getWifiInfo(String source) {
        return NetworkInfoUtils.getWifiInfo(PddActivityThread.getApplication(), source);
    }

    private NetworkInfoCache query() {
        NetworkInfo info = null;
        NetworkCapabilities capabilities = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) SensitiveApiGuard.getSystemService(
                    PddActivityThread.getApplication(), Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                info = manager.getActiveNetworkInfo();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = manager.getActiveNetwork();
                    capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
                }
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "query network throw " + e);
        }
        return build(info, capabilities);
    }

    private static NetworkInfoCache build(NetworkInfo info, NetworkCapabilities capabilities) {
        NetworkInfoCache cache = new NetworkInfoCache();
        if (info != null && !info.isConnected()) {
            info = null;
        }
        cache.netTypeString = NetworkInfoUtils.getNetworkTypeName(info);
        cache.netWorkType = NetworkInfoUtils.getNetworkTypeCode(info);
        cache.isWap = NetworkInfoUtils.isWapType(cache.netWorkType);
        cache.isWifi = NetworkInfoUtils.isWifiCapable(cache.netWorkType, capabilities);
        cache.isConnected = NetworkInfoUtils.isConnectedNetwork(info, capabilities);
        cache.netTypeStringForStat = info == null ? NetworkUtils.defaultNetworkType
                : NetworkInfoUtils.getNetworkTypeString(NetworkInfoUtils.getNetworkSubtypeCode(info));
        cache.statisticsNetType = NetworkInfoUtils.getNetworkClass(info, capabilities);
        if (cache.isWifi) {
            WifiInfo wifiInfo = getWifiInfo("network");
            cache.ssid = wifiInfo != null ? LocationApiAdapter.getSsid(wifiInfo, "network") : null;
        }
        return cache;
    }

    String getNetTypeString() {
        return query().netTypeString;
    }

    int getNetWorkType() {
        return query().netWorkType;
    }

    boolean isWap() {
        return query().isWap;
    }

    boolean isWifi() {
        return query().isWifi;
    }

    boolean isConnected() {
        return query().isConnected;
    }

    String getNetTypeStringForStat() {
        return query().netTypeStringForStat;
    }

    int getStatisticsNetType() {
        return query().statisticsNetType;
    }

    String getSsid() {
        return query().ssid;
    }
}
