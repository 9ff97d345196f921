/*
 * Implements PhoneInfoProvider with a lookup that returns null for every context and key.
 */
package com.valdanor.pinduoduo.pathprovider;

import android.content.Context;

import com.valdanor.pinduoduo.phoneinfo.PhoneInfoProvider;

public class EmptyPathProvider implements PhoneInfoProvider {
    @Override
    public String getPhoneInfo(Context context, String key) {
        return null;
    }
}
