package com.valdanor.pinduoduo.phoneinfo;

import android.content.Context;

import com.valdanor.pinduoduo.telephony.TelephonyInfoApiAdapter;

public class PhoneInfo {
    /** The device's Android id; the caller names itself as source. */
    public static String getPhoneInfo(Context context, String source) {
        return TelephonyInfoApiAdapter.getAndroidId(context, source);
    }
}
