package com.valdanor.pinduoduo.phoneinfo;

import android.content.Context;

/**
 * Serves a piece of device data by key.
 */
public interface PhoneInfoProvider {
    String getPhoneInfo(Context context, String key);
}
