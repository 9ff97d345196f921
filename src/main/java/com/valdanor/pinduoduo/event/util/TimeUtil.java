package com.valdanor.pinduoduo.event.util;

import android.text.TextUtils;

public class TimeUtil {

    /**
     * The event's "time" field (milliseconds as text), or def when it is empty or not a number.
     */
    public static long parseTime(String time, long def) {
        if (TextUtils.isEmpty(time)) {
            return def;
        }
        try {
            return Long.parseLong(time.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
