package com.tencent.mars.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Stand-in for the Mars network-status helper, which no registry serves. Network types:
 * -1 none, 0 Wi-Fi, 1 uninet, 2 uniwap, 3 3gwap, 4 3gnet, 5 cmwap, 6 cmnet, 7 ctwap, 8 ctnet,
 * 9 other mobile, 10 LTE.
 */
public class NetStatusUtil {

    private static final String[] APNS = {"uninet", "uniwap", "3gwap", "3gnet", "cmwap", "cmnet", "ctwap", "ctnet"};

    public static int getNetType(Context context) {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        }
        if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
            return 10;
        }
        String apn = info.getExtraInfo();
        for (int i = 0; apn != null && i < APNS.length; i++) {
            if (apn.toLowerCase().contains(APNS[i])) {
                return i + 1;
            }
        }
        return 9;
    }

    /** MCC+MNC of the SIM's operator as a number, 0 when unknown. */
    public static int getISPCode(Context context) {
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        if (TextUtils.isEmpty(op) || !TextUtils.isDigitsOnly(op)) {
            return 0;
        }
        return Integer.parseInt(op);
    }
}
