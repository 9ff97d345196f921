package com.valdanor.pinduoduo.basekit.util;

import android.content.Context;

public class NotificationSettingUtil {
    /** NotificationUtils.openSettings. */
    public static void openNotificationSettings(Context context) {
        NotificationUtils.openSettings(context);
    }
}
