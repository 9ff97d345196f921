package com.valdanor.basiccomponent.connectivity.network;

/**
 * One snapshot of the network state as NetworkUtils serves it. A fresh one reads as no network.
 */
class NetworkInfoCache {
    String netTypeString = NetworkUtils.defaultNetworkType;
    int netWorkType = -1;
    boolean isWap;
    boolean isWifi;
    boolean isConnected;
    String netTypeStringForStat = NetworkUtils.defaultNetworkType;
    int statisticsNetType = -1;
    String ssid;

    @Override
    public String toString() {
        return "NetworkInfoCache{type=" + netTypeString + ", code=" + netWorkType + ", connected=" + isConnected
                + ", wifi=" + isWifi + ", wap=" + isWap + ", stat=" + netTypeStringForStat + "/" + statisticsNetType + "}";
    }
}
