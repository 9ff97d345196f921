/*
 * Process-wide singleton that posts upgrade download notifications on the "IrisNotification"
 * channel, in three forms: progress, completed and failed. The constructor runs channel setup, and
 * channelReady gates every show method. If setup has not succeeded, a show call retries setup and
 * drops that one notification. The NotificationManager is held in a static field that setup
 * assigns, and all three show methods post through it.
 */
package com.valdanor.app_upgrade;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.notification.NotificationApiAdapter;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class IrisNotificationHelper {

    private static volatile IrisNotificationHelper instance;
    /**
     * Stays null until setup gets the notification service; the show methods use it only after
     * channelReady is true.
     */
    private static NotificationManager notificationManager;

    /**
     * Set only after setup finishes and never cleared, so a successful setup is done once.
     */
    private final AtomicBoolean channelReady = new AtomicBoolean(false);

    private IrisNotificationHelper() {
        initNotificationChannel();
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock once the
     * instance exists.
     */
    public static IrisNotificationHelper getInstance() {
        if (instance == null) {
            synchronized (IrisNotificationHelper.class) {
                if (instance == null) {
                    instance = new IrisNotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that retries from show methods on different threads cannot run setup at the
     * same time.
     */
    private synchronized void initNotificationChannel() {
        if (channelReady.get()) {
            Logger2.info("Upgrade.IrisNotification", "Notification is ready, do not need init again.");
            return;
        }
        notificationManager = (NotificationManager) SensitiveApiGuard.getSystemService(NewBaseApplication.getApplication(), Context.NOTIFICATION_SERVICE);
        // When the service is unavailable the flag stays false, so the next show call tries again.
        if (notificationManager == null) {
            return;
        }
        // Releases before Android O have no channels, so the helper is ready as soon as the
        // manager exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            channelReady.set(true);
            return;
        }
        boolean enabled = NotificationApiAdapter.areChannelsEnabled(notificationManager);
        // The existing channel is reused only when channels are enabled and the channel is found;
        // otherwise the channel is created.
        if (enabled && notificationManager.getNotificationChannel("IrisNotification") != null) {
            channelReady.set(true);
            return;
        }
        NotificationChannel channel = new NotificationChannel("IrisNotification", "其他", NotificationManager.IMPORTANCE_DEFAULT);
        // No vibration and no sound, so frequent progress updates stay quiet.
        channel.enableVibration(false);
        channel.setSound(null, null);
        NotificationApiAdapter.createChannel(
                notificationManager, channel, "com.valdanor.app_upgrade.IrisNotification");
        channelReady.set(true);
    }

    public void showProgressNotification(String title, int notificationId, long progress, long total) {
        if (!channelReady.get()) {
            Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initNotificationChannel();
            // The notification for this call is dropped even if the retry succeeds; the next call
            // will post.
            return;
        }
        float percent = progress / (float) total;
        // Rounds up to one decimal place. Example: progress 1 of 3 gives 0.3333, then 333.33, then
        // ceil 334, then 33.4, shown as "33.4%".
        double roundedNumber = Math.ceil(percent * 100.0F * 10.0F) / 10.0;
        String content = roundedNumber + "%";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setProgress((int) total, (int) progress, false);
        // Posting with the caller's id replaces that download's earlier notification.
        notificationManager.notify(notificationId, builder.build());
    }

    public void showCompletedNotification(String title, int notificationId) {
        if (!channelReady.get()) {
            Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initNotificationChannel();
            return;
        }

        // Using the notification id as the request code keeps each download's PendingIntent
        // separate. FLAG_UPDATE_CURRENT refreshes an existing one.
        Intent intent = new Intent("iris_notification");
        PendingIntent pendingIntent;
        // From Android S on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText("下载完成")
                .setOngoing(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(notificationId, builder.build());

    }

    /**
     * Works like showCompletedNotification, except the caller supplies the text and setOngoing is
     * not called.
     */
    public void showFailedNotification(String title, int notificationId, String content) {
        if (!channelReady.get()) {
            Logger2.info("Upgrade.IrisNotification", "notification not ready, try to init again.");
            initNotificationChannel();
            return;
        }

        Intent intent = new Intent("iris_notification");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(NewBaseApplication.getApplication(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NewBaseApplication.getApplication(), "IrisNotification")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());
    }
}
