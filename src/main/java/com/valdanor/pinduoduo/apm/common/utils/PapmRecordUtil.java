/*
 * Stores and checks the last time a named operation ran, as epoch milliseconds in the APM default
 * SharedPreferences. recordOperateTime writes the time, getLastOperateTimeMs reads it back, and
 * isOperatedWithin compares it with the current time to throttle repeated work.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

public class PapmRecordUtil {

    public static void recordOperateTime(String key, boolean atOnce) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        try {
            SharedPreferences.Editor editor = ApmContext.getInstance().getDefaultPreferences().edit()
                    .putLong(key, System.currentTimeMillis());

            // commit writes synchronously, so the time is on disk before returning; apply queues
            // the write and returns at once.
            if (atOnce) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception exception) {
            ApmLogger.warn("Papm.PapmRecordUtil", "recordOperateTimeMs error.", exception);
        }
    }

    public static long getLastOperateTimeMs(String key, long defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        try {
            return ApmContext.getInstance().getDefaultPreferences().getLong(key, defaultValue);
        } catch (Exception exception) {
            ApmLogger.warn("Papm.PapmRecordUtil", "getLastOperateTimeMs error.", exception);
            return defaultValue;
        }
    }

    public static boolean isOperatedWithin(String key, long within) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        long last = getLastOperateTimeMs(key, -1);

        // -1 marks "never recorded". Otherwise, with last = 1000, now = 5000 and within = 5000,
        // the gap of 4000 is less than 5000, so the result is true.
        if (last == -1L) {
            return false;
        }

        return (System.currentTimeMillis() - last) < within;
    }
}
