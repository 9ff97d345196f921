package com.valdanor.pinduoduo.telephony;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valdanor.core.log.Logger2;

/**
 * Device identifiers. Each read needs its permission; without it, or where the system no longer
 * gives the value to apps, the result is "". The caller names itself as source for the log.
 */
public class TelephonyInfoApiAdapter {
    private static final String TAG = "TelephonyInfoApiAdapter";

    public static String getAndroidId(Context context, String source) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            Logger2.error(TAG, "getAndroidId by %s failed: %s", source, e.getMessage());
            return "";
        }
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context, String source) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            Logger2.error(TAG, "getDeviceId by %s failed: %s", source, e.getMessage());
            return "";
        }
    }

    @SuppressWarnings({"MissingPermission", "HardwareIds"})
    public static String getSimSerialNumber(Context context, String source) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String serial = tm == null ? null : tm.getSimSerialNumber();
            return serial == null ? "" : serial;
        } catch (Exception e) {
            Logger2.error(TAG, "getSimSerialNumber by %s failed: %s", source, e.getMessage());
            return "";
        }
    }
}
