/*
 * Static facade over the connectivity component's NetworkUtils: every method forwards to one of
 * its calls, and getNetworkId reads the id off the returned WifiInfo. Several methods here share a
 * delegate, so their results match.
 */
package com.melvetor.android.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.valdanor.basiccomponent.connectivity.ConnectivityListener;

/**
 * 相关实现统一委托给 connectivity 组件的 NetworkUtils
 */
@Deprecated
public class NetworkUtils {
    public static String NON_NETWORK_TYPE = "NON_NETWORK";

    public static String getNetworkType(Context context) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getNetTypeString(context);
    }

    /**
     * The result is whatever the delegate's isWap returns; no separate availability check happens
     * here.
     */
    public static boolean isNetworkAvailable(Context context) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.isWap(context);
    }

    public static boolean isWifi(Context context) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.isWifi(context);
    }

    /**
     * Makes the same delegate call as isConnected, so for the same network state both return the
     * same value.
     */
    public static boolean isMobileNetwork(Context context) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.isConnected(context);
    }

    public static boolean isConnected(Context context) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.isConnected(context);
    }

    /**
     * source is forwarded as the property key; getNetworkInfo makes the same call.
     */
    public static String getSsid(Context context, String source) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiInfoProperty(context, source);
    }

    /**
     * Same call as getNetworkDetail, with source as the key passed to getWifiStringProperty.
     */
    public static String getBssid(Context context, String source) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiStringProperty(context, source);
    }

    /**
     * Same call as getNetworkIntInfo, forwarding source to getWifiIntProperty.
     */
    public static int getRssi(Context context, String source) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiIntProperty(context, source);
    }

    /**
     * The id of the current Wi-Fi network, -1 without Wi-Fi info.
     */
    public static int getNetworkId(Context context, String source) {
        WifiInfo wifiInfo = com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiInfo(context);
        return wifiInfo != null ? wifiInfo.getNetworkId() : -1;
    }

    /**
     * Takes no Context and returns the delegate's getNetTypeStringForStat result.
     */
    public static String getNetworkName() {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getNetTypeStringForStat();
    }

    public static int getNetworkSubType() {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getStatisticsNetType();
    }

    public static String getNetworkInfo(Context context, String key) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiInfoProperty(context, key);
    }

    public static String getNetworkDetail(Context context, String key) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiStringProperty(context, key);
    }

    public static int getNetworkIntInfo(Context context, String key) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiIntProperty(context, key);
    }

    /**
     * Unlike getNetworkIntInfo, this reads through getWifiFlagProperty.
     */
    public static int getNetworkIntDetail(Context context, String key) {
        return com.valdanor.basiccomponent.connectivity.network.NetworkUtils.getWifiFlagProperty(context, key);
    }

    /**
     * 添加网络监听
     */
    public static void addNetworkListener(ConnectivityListener listener) {
        // Registration is held in the connectivity component, and removeNetworkListener passes the
        // listener to its unregister call, so the same instance should be passed to both.
        com.valdanor.basiccomponent.connectivity.network.NetworkUtils.registerConnectivityListener(listener);
    }

    public static void removeNetworkListener(ConnectivityListener listener) {
        com.valdanor.basiccomponent.connectivity.network.NetworkUtils.unregisterConnectivityListener(listener);
    }
}
