/*
 * Reads the device's Android ID through SensitiveApiGuard and caches the first non-empty value in
 * a static field so later calls skip the lookup. A failed or empty read is retried once. The model
 * name is read straight from Build.
 */
package com.valdanor.foundation.basekit.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.foundation.uikit.SensitiveApiGuard;

public class DeviceInfo2 {

    private static String cachedAndroidId;

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        if (!TextUtils.isEmpty(cachedAndroidId)) {
            return cachedAndroidId;
        }

        String androidId = "";

        try {
            androidId = SensitiveApiGuard.getSecureSetting(context.getApplicationContext().getContentResolver(), "android_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 首次读取失败或为空时再读取一次
        if (TextUtils.isEmpty(androidId)) {
            try {
                androidId = SensitiveApiGuard.getSecureSetting(context.getApplicationContext().getContentResolver(), "android_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty result is returned but not cached, so the next call queries the setting again.
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }

        cachedAndroidId = androidId;
        return androidId;
    }
}
