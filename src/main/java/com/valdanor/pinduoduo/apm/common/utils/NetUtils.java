/*
 * Reports network facts for the APM module: a non-local IP address of the device, and the active
 * connection's type. getNetworkType, isNetworkConnected and isWifiConnected all read
 * getActiveNetworkInfo, which gets ConnectivityManager through UiKitLoader rather than from a
 * Context. Failures are logged and turned into null or fallback labels instead of being thrown.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtils {

    /**
     * Walks every interface and its addresses and returns the host address of the first one that
     * is in the requested family and not wildcard, link-local or loopback; returns null if none is
     * found or the interface list throws SocketException.
     */
    public static String getLocalIpAddress(boolean useIPv6) {
        String retAddr = null;
        long startTimestamp = System.currentTimeMillis();
        try {
            InetAddress foundAddress = null;
            for (Enumeration<NetworkInterface> netInterfaceEnum = NetworkInterface.getNetworkInterfaces();
                 netInterfaceEnum != null && netInterfaceEnum.hasMoreElements();) {
                NetworkInterface networkInterface = netInterfaceEnum.nextElement();
                for (Enumeration<InetAddress> inetAddressEnum = SensitiveApiGuard.getInetAddresses(networkInterface);
                     inetAddressEnum != null && inetAddressEnum.hasMoreElements();) {
                    InetAddress inetAddress = inetAddressEnum.nextElement();
                    // Skips addresses of the other family: IPv6 only when useIPv6 is true, IPv4
                    // only when it is false.
                    if (!((useIPv6 && inetAddress instanceof Inet6Address) || (!useIPv6 && inetAddress instanceof Inet4Address))) {
                        continue;
                    }

                    if (!isLocalOnlyAddress(inetAddress)) {
                        foundAddress = inetAddress;
                        break;
                    }
                }

                // The inner break only leaves the address loop, so this check stops scanning
                // further interfaces once an address is found.
                if (foundAddress != null) {
                    break;
                }
            }

            if (foundAddress != null) {
                retAddr = SensitiveApiGuard.getHostAddress(foundAddress);
                // Drops an IPv6 scope suffix, e.g. "2001:db8::1%wlan0" becomes "2001:db8::1";
                // index > 0 leaves a string starting with '%' untouched.
                int index = retAddr.indexOf('%');
                if (index > 0) {
                    retAddr = SafeIndexUtils.safeSubstringRange(retAddr, 0, index);
                }
            }
            // Logs elapsed milliseconds with the result, which is null when no address qualified.
            ApmLogger.debug("Papm.NetUtils", SafeFormatUtils.safeFormat("getLocalIPAddress cost:%d, v6:%s ipAddr:%s",
                    (System.currentTimeMillis() - startTimestamp), useIPv6, retAddr));
        } catch (SocketException e) {
            ApmLogger.debug("Papm.NetUtils", SafeFormatUtils.safeFormat("getNetworkInterfaces cost:%d e:%s",
                    (System.currentTimeMillis() - startTimestamp), e.toString()));
            return null;
        }

        return retAddr;
    }

    private static boolean isLocalOnlyAddress(InetAddress inetAddress) {
        return inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress();
    }

    /**
     * True only when getNetworkType returns "WIFI", so any failure to read the network counts as
     * not on Wi-Fi.
     */
    public static boolean isWifiConnected() {
        return SafeCollections.isEqual("WIFI", (Object) getNetworkType());
    }

    public static boolean isNetworkConnected() {
        NetworkInfo activeNetwork = getActiveNetworkInfo();

        if (activeNetwork != null) {
            return activeNetwork.isConnected();
        }

        return false;
    }

    /**
     * Returns null when the service object is unavailable or the call throws, so callers treat
     * null as "no network".
     */
    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) com.valdanor.pinduoduo.apm.common.safe.UiKitLoader.getUiKitObject(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return null;
        }

        NetworkInfo ni = null;
        try {
            ni = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            ApmLogger.warn("Papm.NetUtils", "getActiveNetworkInfo error!", e);
        }

        return ni;
    }

    /**
     * Returns "NON_NETWORK" without active info, "WIFI" for a Wi-Fi connection, otherwise a
     * carrier token found in the extra info, or "MOBILE" for any other case, including non-Wi-Fi
     * types with no extra info.
     */
    public static String getNetworkType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();

        if (networkInfo == null) {
            return "NON_NETWORK";
        }

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (SensitiveApiGuard.getExtraInfo(networkInfo) != null) {
            if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "uninet")) {
                return "uninet";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "uniwap")) {
                return "uniwap";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "3gwap")) {
                return "3gwap";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "3gnet")) {
                return "3gnet";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "cmwap")) {
                return "cmwap";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "cmnet")) {
                return "cmnet";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "ctwap")) {
                return "ctwap";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "ctnet")) {
                return "ctnet";
            } else if (SafeCollections.contains(SensitiveApiGuard.getExtraInfo(networkInfo), "LTE")) {
                return "LTE";
            }
        }

        return "MOBILE";
    }
}
