/*
 * Declares the routed module service for reading device, network, package and clipboard data.
 * Every query method takes the platform object or a Context plus a caller string, so an
 * implementation can decide per caller. isRestrictEnable, updateWhiteList and isCallerInWhiteList
 * expose the restriction switch and the caller list behind those decisions.
 */
package com.valdanor.pinduoduo.sensitive_api;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.valdanor.router.ModuleService;

import java.net.NetworkInterface;
import java.util.List;

public interface ISensitiveApiService extends ModuleService {
    /**
     * Route key under which this service is registered with the module router.
     */
    String URL = "app_route_sensitive_api_service";

    boolean isRestrictEnable();

    void updateWhiteList();

    /**
     * Takes the same caller string that the query methods receive.
     */
    boolean isCallerInWhiteList(String caller);

    String getDeviceId(TelephonyManager manager, String caller);

    /**
     * Unlike the TelephonyManager overloads, this and the other Context overloads leave it to the
     * implementation to obtain the platform object.
     */
    String getDeviceIdForSlot(Context context, int slotId, String caller);

    String getDeviceId(TelephonyManager manager, int slotId, String caller);

    String getDeviceId(Context context, String caller);

    String getImei(TelephonyManager manager, String caller);

    String getImei(TelephonyManager manager, int slotId, String caller);

    String getImei(Context context, int slotId, String caller);

    String getMeid(TelephonyManager manager, String caller);

    String getMeid(TelephonyManager manager, int slotId, String caller);

    String getMeid(Context context, int slotId, String caller);

    String getSubscriberId(TelephonyManager manager, String caller);
    
    List<PackageInfo> getInstalledPackages(PackageManager manager, int flags, String caller);

    byte[] getHardwareAddress(NetworkInterface interfaceItem, String caller);

    String getMacAddress(WifiInfo wifiInfo, String caller);

    String getMacAddress(Context context, String caller);

    ClipData getPrimaryClip(ClipboardManager manager, String caller);

    String getLine1Number(TelephonyManager manager, String caller);

    int getPhoneCount(Context context, String caller);

    String getImsi(Context context, int index, String caller);

    String getPhoneType(Context context, String caller);
}
