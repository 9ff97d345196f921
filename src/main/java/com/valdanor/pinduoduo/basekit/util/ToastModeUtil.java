package com.valdanor.pinduoduo.basekit.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class ToastModeUtil {
    /**
     * System toasts show only while the app's notifications are on; otherwise a toast drawn in
     * the activity's window is needed.
     */
    public static boolean useSystemToast(Context context) {
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
