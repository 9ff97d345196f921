package com.valdanor.pinduoduo.location;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdanor.core.log.Logger2;

/**
 * Reads of location-revealing state; the caller names itself as source for the log.
 */
public class LocationAccessor {

    /** The current Wi-Fi connection, null when it cannot be read. */
    public static WifiInfo getWifiInfo(WifiManager wifiManager, String source) {
        if (wifiManager == null) {
            return null;
        }
        try {
            return wifiManager.getConnectionInfo();
        } catch (Exception e) {
            Logger2.error("LocationAccessor", "getWifiInfo by %s failed: %s", source, e.getMessage());
            return null;
        }
    }
}
