/*
 * Reads the current Wi-Fi connection details and SSID through the application context. getWifiInfo
 * picks its source by whether ACCESS_WIFI_STATE is granted. That check goes through
 * checkPermission and is cached in wifiPermissionCache for the life of the process. getSsid reads
 * the active network's extra info on one SDK level, then falls back to the Wi-Fi manager's
 * connection info.
 */
package com.valdanor.foundation.basekit.utils;

import android.Manifest;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeSystemCalls;

public class NetworkUtils {
    /**
     * Null until hasWifiStatePermission first runs, then fixed. A permission granted or revoked
     * later is not seen again in this process.
     */
    private static Boolean wifiPermissionCache = null;

    /**
     * Can return null when the permission is missing and no sticky network-state broadcast is
     * held.
     */
    public static WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;
        if (hasWifiStatePermission()) {
            WifiManager wifiManager = (WifiManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication().getApplicationContext(),
                    Context.WIFI_SERVICE);
            wifiInfo = SensitiveApiGuard.getConnectionInfo(wifiManager);
        } else {
            // without the permission, read the last sticky network state broadcast
            Intent intent = PddActivityThread.getApplication().registerReceiver(null, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));
            if (intent != null) {
                wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            }
        }
        return wifiInfo;
    }

    /**
     * The returned SSID has every double quote removed. For example, a raw value of "\"office\""
     * becomes office.
     */
    public static String getSsid() {
        String ssid = "";
        // on SDK 27 the SSID is taken from the active network's extra info first
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            ConnectivityManager connManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication().getApplicationContext(), Context.CONNECTIVITY_SERVICE);
            assert (connManager != null);
            NetworkInfo networkInfo = SafeSystemCalls.safeGetActiveNetworkInfo(connManager);
            PLog.i("AndroidNetworkLibrary", "networkInfo judge");
            if (networkInfo != null && networkInfo.isConnected()) {
                if (SensitiveApiGuard.getExtraInfo(networkInfo) != null) {
                    // getExtraInfo is called twice, and the second result is the one returned
                    // after its quotes are stripped.
                    return SensitiveApiGuard.getExtraInfo(networkInfo).replace("\"", "");
                }
            }
        }
        WifiManager wifiManager = (WifiManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication().getApplicationContext(),
                Context.WIFI_SERVICE);
        assert (wifiManager != null);
        WifiInfo wifiInfo = SensitiveApiGuard.getConnectionInfo(wifiManager);
        // Reached on every SDK level other than 27, and on 27 when there is no connected network
        // or no extra info.
        ssid = SensitiveApiGuard.getSsid(wifiInfo).replace("\"", "");
        return ssid;
    }

    // return true if we have the permission.
    // Cache the result to avoid redundant checkPermission() calls
    private static boolean hasWifiStatePermission() {
        if (wifiPermissionCache == null) {
            wifiPermissionCache =
                    checkPermission(PddActivityThread.getApplication(), Manifest.permission.ACCESS_WIFI_STATE, android.os.Process.myPid(),
                            android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }
        return NullUnboxGuard.unboxBoolean(wifiPermissionCache);
    }

    /**
     * Returns the framework's check result, where 0 means granted. Any RuntimeException from the
     * check gives -1, which hasWifiStatePermission treats as not granted.
     */
    public static int checkPermission(Context context, String permission, int pid, int uid) {
        // a failing permission check is treated as denied
        int permRet = 0;
        try {
            permRet = context.checkPermission(permission, pid, uid);
        } catch (RuntimeException e) {
            permRet = -1;
        }
        return permRet;
    }
}
