package com.valdanor.pinduoduo.mmkv;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

/**
 * Checks that log the message and answer false instead of throwing.
 */
class PreConditions {
    static boolean checkNotEmpty(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            Logger2.error("MMKVCompat", message);
            return false;
        }
        return true;
    }

    static boolean checkNotNull(Object value, String message) {
        if (value == null) {
            Logger2.error("MMKVCompat", message);
            return false;
        }
        return true;
    }
}
