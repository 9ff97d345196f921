/*
 * Holds the last network snapshot for main-thread reads. setCache swaps in a whole
 * NetworkInfoCache and marks it initialized, setWifiInfo stores Wi-Fi details separately, and each
 * getter returns one field of the current snapshot. A read before setCache is logged but still
 * answered from the default-constructed cache.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.net.wifi.WifiInfo;

import com.valdanor.core.log.Logger2;

public class NetworkCacheUtils {
    /**
     * Replaced as a whole rather than field by field, so one getter call reads from a single
     * snapshot. Two separate getter calls may still see different snapshots.
     */
    private static NetworkInfoCache cache = new NetworkInfoCache();
    /**
     * Null until setWifiInfo runs. Setting it does not mark the cache initialized.
     */
    private static WifiInfo wifiInfo = null;
    /**
     * 标记缓存是否已经初始化
     */
    private static boolean cacheInitialized = false;

    public static void setCache(NetworkInfoCache cache) {
        cacheInitialized = true;
        NetworkCacheUtils.cache = cache;
    }

    public static void setWifiInfo(WifiInfo wifiInfo) {
        NetworkCacheUtils.wifiInfo = wifiInfo;
    }

    public static String getNetTypeString() {
        checkCacheInit("getNetTypeString");
        return cache.netTypeString;
    }

    public static int getNetWorkType() {
        checkCacheInit("getNetWorkType");
        return cache.netWorkType;
    }

    public static boolean isWap() {
        checkCacheInit("isWap");
        return cache.isWap;
    }

    public static boolean isWifi() {
        checkCacheInit("isWifi");
        return cache.isWifi;
    }

    public static WifiInfo getWifiInfo() {
        checkCacheInit("getWifiInfo");
        return wifiInfo;
    }

    public static boolean isConnected() {
        checkCacheInit("isConnected");
        return cache.isConnected;
    }

    public static String getNetTypeStringForStat() {
        checkCacheInit("getNetTypeStringForStat");
        return cache.netTypeStringForStat;
    }

    public static int getStatisticsNetType() {
        checkCacheInit("getStatisticsNetType");
        return cache.statisticsNetType;
    }

    static String getSsidFromNetwork() {
        checkCacheInit("getSsidFromNetwork");
        return cache.ssid;
    }

    /**
     * Only logs. It never blocks or throws, so callers always receive a value, possibly a default
     * one.
     */
    private static void checkCacheInit(String method) {
        if (!cacheInitialized) {
            Logger2.info("NetworkUtils.NetworkCacheUtils", "%s from NetworkCacheUtils but cache not init", method);
        }
    }
}
