package com.valdanor.pinduoduo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Notification channel calls (API 26 and above).
 */
public class NotificationApiAdapter {

    /** Whether the app has notification channels set up already. */
    public static boolean areChannelsEnabled(NotificationManager manager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && !manager.getNotificationChannels().isEmpty();
    }

    public static void createChannel(NotificationManager manager, NotificationChannel channel, String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
