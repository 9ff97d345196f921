/*
 * Phone number helpers: a length-only check for input, and a dial action that opens the system
 * dialer with a number filled in.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class PhoneUtil {
    /**
     * 验证当前输入的电话号码是否合法
     *
     * @param phoneNumber 电话号码
     * @return 正确则true，否则false
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        String number = SafeCollections.trim(phoneNumber);
        return SafeCollections.length(number) == 11;
    }

    public static void dialPhone(final Context context, final String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            PLog.i("PhoneUtil", "dial phoneNum is empty");
            return;
        }
        // Non-Activity contexts are ignored without a log. Uri.encode escapes characters such as
        // '#' so they stay part of the number, and ACTION_DIAL only fills in the dialer without
        // placing the call.
        if (context instanceof Activity) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNum)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SensitiveApiGuard.startActivitySafe((Activity) context, intent);
            } catch (Exception e) {
                PLog.e("PhoneUtil", Log.getStackTraceString(e));
            }
        }
    }
}
