/*
 * Static helpers that turn an Android NetworkInfo, and on API 23 and later NetworkCapabilities,
 * into descriptive strings and integer codes. getNetworkTypeCode is the base code (-1 none, 0
 * Wi-Fi, 1 to 11 mobile), on which isWapType, isWifiCapable, getNetworkClass and
 * getNetworkExtraInfo build. getNetworkSubtypeCode and getNetworkTypeString form a second scheme
 * keyed on the telephony subtype times 1000. Capability checks fall back to NetworkInfo on older
 * releases, and the Wi-Fi manager is cached across calls.
 */
package com.valdanor.basiccomponent.connectivity.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.CheckResult;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.location.LocationAccessor;
import com.valdanor.pinduoduo.telephony.TelephonyInfoApiAdapter;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

class NetworkInfoUtils {
    /**
     * Copied once when this class initializes, so later reassignments of
     * NetworkUtils.defaultNetworkType are not seen here.
     */
    private static final String nonNetworkType = NetworkUtils.defaultNetworkType;

    /**
     * Looked up on first use and then kept. If the lookup yields null, it is tried again on the
     * next call.
     */
    private static WifiManager wifiManager = null;

    /**
     * For Wi-Fi it returns just the type name. Other types become "TypeName [id#Subtype]", where
     * "id#" is dropped if the value from TelephonyInfoApiAdapter.getDeviceId is empty or the call
     * throws, as in "MOBILE [LTE]". Null info gives an empty string.
     */
    static String getNetworkDescription(Context context, NetworkInfo info) {
        String netWorkDescription = "";
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netWorkDescription = info.getTypeName();
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(info.getTypeName());
                builder.append(" [");
                String operatorId = "";
                try {
                    operatorId = TelephonyInfoApiAdapter.getDeviceId(context, "com.valdanor.basiccomponent.connectivity.util.InnerNetworkUtils");
                } catch (Throwable e) {
                    Logger2.error("NetworkUtils.InnerNetworkUtils", "getNetworkInfo throw " + e);
                }

                if (!TextUtils.isEmpty(operatorId)) {
                    builder.append(operatorId);
                    builder.append("#");
                }
                netWorkDescription = builder.append(info.getSubtypeName()).append("]").toString();
            }
        }
        return netWorkDescription;
    }

    static String getNetworkTypeName(NetworkInfo info) {
        String netWorkType = nonNetworkType;
        if (info == null) {
            return netWorkType;
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                netWorkType = "WIFI";
            } else {
                // A non-Wi-Fi type uses its extra info string when there is one, otherwise
                // "MOBILE".
                netWorkType = SensitiveApiGuard.getExtraInfo(info) != null ? SensitiveApiGuard.getExtraInfo(info) : "MOBILE";
            }
        }
        return netWorkType;
    }

    static int getNetworkType(NetworkInfo info) {
        return info != null ? info.getType() : -1;
    }

    /**
     * The eight named extra-info values are tested first, then 5G by subtype, then an "LTE" extra
     * info. So a cmwap network on an LTE subtype gives 5, not 10. A mobile network with null extra
     * info gives 9 whatever its subtype, so 11 and 10 are only reachable when extra info is
     * present.
     */
    @CheckResult
    static int getNetworkTypeCode(NetworkInfo info) {
        int networkType = -1;
        if (info == null) { // 无网络
            networkType = -1;
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) { // WIFI网络
                networkType = 0;
            } else if (SensitiveApiGuard.getExtraInfo(info) != null) { // 移动网络
                if (SafeCollections.stringEquals("uninet", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 1;
                } else if (SafeCollections.stringEquals("uniwap", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 2;
                } else if (SafeCollections.stringEquals("3gwap", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 3;
                } else if (SafeCollections.stringEquals("3gnet", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 4;
                } else if (SafeCollections.stringEquals("cmwap", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 5;
                } else if (SafeCollections.stringEquals("cmnet", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 6;
                } else if (SafeCollections.stringEquals("ctwap", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 7;
                } else if (SafeCollections.stringEquals("ctnet", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 8;
                } else if (is5G(info)) {
                    networkType = 11;
                } else if (SafeCollections.stringEquals("LTE", SensitiveApiGuard.getExtraInfo(info))) {
                    networkType = 10;
                } else {
                    networkType = 9;
                }
            } else {
                networkType = 9;
            }
        }
        return networkType;
    }

    /**
     * Cellular transport answers true on API 23 and later. Otherwise any non-null info that is not
     * Wi-Fi counts, so Ethernet or Bluetooth types also return true.
     */
    static boolean isMobile(NetworkInfo info, NetworkCapabilities capabilities) {
        if (capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return info != null && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    static boolean is2G(NetworkInfo info) {
        // Only the GPRS, EDGE and CDMA subtypes count; Wi-Fi and null info are excluded.
        return info != null && info.getType() != ConnectivityManager.TYPE_WIFI && (info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA);
    }

    static boolean is3G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // Covers subtypes from EVDO_0 (5) up to but excluding LTE (13), plus UMTS (3). So HSPA
        // (10) counts as 3G here while LTE does not.
        return (info.getSubtype() >= TelephonyManager.NETWORK_TYPE_EVDO_0 && info.getSubtype() < TelephonyManager.NETWORK_TYPE_LTE) || info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS/* 3G网络 联通*/;
    }

    /**
     * 判断是不是4G
     *
     * @param info 网络类型
     * @return 是不是4G
     */
    static boolean is4G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        if (is5G(info)) {
            return false;
        }
        // Covers subtypes from LTE (13) upward. The 5G check above removes NR (20) and higher,
        // leaving 13 to 19.
        return info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE; // 4G网络
    }

    static boolean is5G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return info.getSubtype() >= TelephonyManager.NETWORK_TYPE_NR; // 手机制式为5G时值固定
    }

    // networkType 为 getNetworkTypeCode 的结果，0 表示 WIFI
    public static boolean isWifiCapable(int networkType, NetworkCapabilities capabilities) {
        // Wi-Fi transport from capabilities wins first, so a network whose NetworkInfo code is not
        // 0 can still count as Wi-Fi on API 23 and later.
        if (capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        }
        return networkType == 0;
    }

    public static boolean isCaptivePortal(NetworkCapabilities capabilities) {
        return capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    static boolean isConnectedNetwork(NetworkInfo info, NetworkCapabilities capabilities) {
        // Looser than hasInternetCapability: INTERNET alone suffices without VALIDATED, and a
        // connected NetworkInfo is accepted as fallback.
        if (capabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        return info != null && info.isConnected();
    }

    static boolean hasInternetCapability(NetworkCapabilities capabilities) {
        // Before API 23 this always answers false, because validation is only read from
        // capabilities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return false;
    }

    static int getNetworkSubtypeCode(NetworkInfo info) {
        if (info == null) {
            return 999;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }

        final int networkType = info.getSubtype();
        // Non-zero subtypes are scaled by 1000 to fit getNetworkTypeString; for example, LTE 13
        // becomes 13000 and maps to "LTE". Null info and subtype 0 both become 999, which maps to
        // "UNKNOWN", and Wi-Fi becomes 1.
        return networkType == 0 ? 999 : networkType * 1000;
    }

    static int getNetworkClass(NetworkInfo info, NetworkCapabilities capabilities) {

        // The checks run in a fixed order: no network -1, 2G 2, 3G 3, 5G 6, 4G 4, Wi-Fi 1, wap APN
        // 5, otherwise 0. A wap code only wins when no generation matched the subtype. A mobile
        // network with subtype 0 and no Wi-Fi transport ends as 0.
        int networkType = getNetworkTypeCode(info);
        if (networkType == -1) {
            return -1;
        }
        if (is2G(info)) {
            return 2;
        }
        if (is3G(info)) {
            return 3;
        }
        if (is5G(info)) {
            return 6;
        }
        if (is4G(info)) {
            return 4;
        }
        if (isWifiCapable(networkType, capabilities)) {
            return 1;
        }
        if (isWapType(networkType)) {
            return 5;
        }
        return 0;
    }

    static String getNetworkExtraInfo(NetworkInfo info) {
        // Only a connected Wi-Fi network on API 27 and later reports its extra info. Every other
        // case returns an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && info != null && info.isConnected()) {
            if (getNetworkTypeCode(info) == 0) {
                return SensitiveApiGuard.getExtraInfo(info);
            }
        }
        return "";
    }

    static WifiInfo getWifiInfo(Context context, String source) {
        // Any throwable, including one from a null context, is logged and turned into null.
        try {
            if (wifiManager == null) {
                wifiManager = (WifiManager) SensitiveApiGuard.getSystemService(context.getApplicationContext(), Context.WIFI_SERVICE);
            }
            return LocationAccessor.getWifiInfo(wifiManager, source);
        } catch (Throwable e) {
            Logger2.info("NetworkUtils.InnerNetworkUtils", "getWifiInfo throw:" + e);
            return null;
        }
    }

    static boolean isVpnConnected(NetworkCapabilities capabilities) {
        try {
            // API 23 and later read the VPN transport. Older releases ask ConnectivityManager for
            // the legacy VPN network info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(NewBaseApplication.getApplication(), Context.CONNECTIVITY_SERVICE);
                NetworkInfo n = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                return n != null && n.isConnected();
            }
        } catch (Throwable e) {
        }
        // Also reached when the legacy lookup throws, for example on a null service, because the
        // empty catch swallows it.
        return false;
    }

    // type 为 getNetworkTypeCode 的结果：uniwap、cmwap、ctwap、3gwap
    public static boolean isWapType(int type) {
        // Matches only the four wap codes from getNetworkTypeCode. The net variants 1, 4, 6 and 8
        // are excluded.
        return type == 2 || type == 5 || type == 7 || type == 3;
    }

    /**
     * Expects getNetworkSubtypeCode output, not getNetworkTypeCode output. Here 1 is Wi-Fi and
     * multiples of 1000 are telephony subtypes; 999 and any unlisted value give "UNKNOWN".
     */
    static String getNetworkTypeString(int networkType) {
        switch (networkType) {
            case 1:
                return "WIFI";
            case 1000:
                return "GPRS";
            case 2000:
                return "EDGE";
            case 3000:
                return "UMTS";
            case 4000:
                return "CDMA";
            case 5000:
                return "EVDO_0";
            case 6000:
                return "EVDO_A";
            case 7000:
                return "1xRTT";
            case 8000:
                return "HSDPA";
            case 9000:
                return "HSUPA";
            case 10000:
                return "HSPA";
            case 11000:
                return "IDEN";
            case 12000:
                return "EVDO_B";
            case 13000:
                return "LTE";
            case 14000:
                return "EHPRD";
            case 15000:
                return "HSPAP";
            case 20000:
                return "NR";
            default:
                return "UNKNOWN";
        }
    }
}
