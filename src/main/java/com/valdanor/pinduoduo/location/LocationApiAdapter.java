package com.valdanor.pinduoduo.location;

import android.net.wifi.WifiInfo;

/**
 * Fields of a Wi-Fi connection, which tell where the device is; the caller names itself as
 * source.
 */
public class LocationApiAdapter {

    public static String getSsid(WifiInfo wifiInfo, String source) {
        return wifiInfo == null ? null : wifiInfo.getSSID();
    }

    public static String getBssid(WifiInfo wifiInfo, String source) {
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    public static int getRssi(WifiInfo wifiInfo, String source) {
        return wifiInfo == null ? 0 : wifiInfo.getRssi();
    }

    public static int getLinkSpeed(WifiInfo wifiInfo, String source) {
        return wifiInfo == null ? 0 : wifiInfo.getLinkSpeed();
    }
}
