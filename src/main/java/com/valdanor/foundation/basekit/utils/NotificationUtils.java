/*
 * Gathers notification helpers for the delivery app: channel setup, permission and channel-state
 * checks, posting a tap-to-open notification, opening the app settings page, masking phone numbers
 * and copying text to the clipboard. createNotificationChannels registers the channel group and
 * four channels. areChannelsEnabled later reads three of those channels by id, and
 * showNotification posts to the "message" channel. Each of these uses the application from
 * PddActivityThread. showNotification also needs BaseActivity.currentActivity to build its tap
 * intent.
 */
package com.valdanor.foundation.basekit.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PddActivityThread;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.router.Router;

import java.util.Arrays;

public class NotificationUtils {

    /**
     * Changes only strings exactly 11 characters long that are all digits. The middle four digits
     * become asterisks, so "12345678901" becomes "123****8901". Null, empty and other strings are
     * returned unchanged.
     */
    public static String maskPhoneNumber(String phone) {
        if (!TextUtils.isEmpty(phone) && SafeCollections.length(phone) == 11) {
            return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        }
        return phone;
    }

    /**
     * 检测用户通知权限
     */
    public static boolean isNotificationEnabled() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(PddActivityThread.getApplication());
        return manager.areNotificationsEnabled();
    }


    /**
     * On Android O and later, returns true only if each of the three task channels has an
     * importance other than NONE and app notifications are enabled overall. Earlier versions check
     * only the app-wide switch.
     */
    public static boolean areChannelsEnabled() {
        boolean enableStatus;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return false;
            }
            // These ids match the channels registered in createNotificationChannels, so that
            // method is expected to have run first.
            boolean enableTaskStatus = manager.getNotificationChannel("new_task").getImportance() != NotificationManager.IMPORTANCE_NONE;
            boolean enableTimeoutStatus = manager.getNotificationChannel("timeout").getImportance() != NotificationManager.IMPORTANCE_NONE;
            boolean enableWillTimeOutStatus = manager.getNotificationChannel("will_timeout").getImportance() != NotificationManager.IMPORTANCE_NONE;
            enableStatus = enableTaskStatus && enableWillTimeOutStatus && enableTimeoutStatus && isNotificationEnabled();
        } else {
            enableStatus = isNotificationEnabled();
        }

        return enableStatus;
    }

    /**
     * On Gingerbread and later this opens the app's details page in system settings. On Froyo and
     * earlier it names the settings component directly and passes the package as an extra.
     * FLAG_ACTIVITY_NEW_TASK is set on both paths.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", activity.getPackageName());
        }
        SensitiveApiGuard.startActivitySafe(activity, intent);
    }

    public static void createNotificationChannels() {
        // The same ringtone-usage attributes are shared by the three task channels that get a
        // custom sound. The "message" channel keeps the default sound.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) SensitiveApiGuard.getSystemService(PddActivityThread.getApplication(), Context.NOTIFICATION_SERVICE);
            // All four channels join the "task_msg_id" group, which is created before the channels
            // refer to it.
            NotificationChannelGroup group = new NotificationChannelGroup("task_msg_id", "包裹提醒");
            notificationManager.createNotificationChannelGroup(group);

            NotificationChannel newTaskChannel = new NotificationChannel("new_task",
                    "新订单通知", NotificationManager.IMPORTANCE_HIGH);
            newTaskChannel.setGroup("task_msg_id");
            newTaskChannel.setSound(getChannelSoundUri("new_task"), audioAttributes);

            NotificationChannel timeoutChannel = new NotificationChannel("timeout",
                    "已超时通知", NotificationManager.IMPORTANCE_HIGH);
            timeoutChannel.setGroup("task_msg_id");
            timeoutChannel.setSound(getChannelSoundUri("timeout"), audioAttributes);

            NotificationChannel willTimeoutChannel = new NotificationChannel("will_timeout",
                    "即将超时通知", NotificationManager.IMPORTANCE_HIGH);
            willTimeoutChannel.setGroup("task_msg_id");
            willTimeoutChannel.setSound(getChannelSoundUri("will_timeout"), audioAttributes);

            NotificationChannel messageChannel = new NotificationChannel("message",
                    "消息", NotificationManager.IMPORTANCE_HIGH);
            messageChannel.setGroup("task_msg_id");

            notificationManager.createNotificationChannels(Arrays.asList(newTaskChannel, timeoutChannel, willTimeoutChannel, messageChannel));
        }
    }

    private static Uri getChannelSoundUri(String soundId) {
        int sound = R.raw.new_task;
        if (TextUtils.equals(soundId, "timeout")) {
            sound = R.raw.timeout;
        } else if (TextUtils.equals(soundId, "will_timeout")) {
            sound = R.raw.will_timeout;
        }
        return Uri.parse("android.resource://" + PddActivityThread.getApplication().getPackageName() + "/" + sound);
    }


    /**
     * Returns without posting when no current activity is recorded, because the tap intent is
     * built from that activity. The link reaches the opened page as the "url" extra. The
     * notification id is taken from the clock, not from notificationId.
     */
    public static void showNotification(String pagePath, String title, String messageBody, String link, int notificationId) {
       Bundle bundle = new Bundle();
        bundle.putString("url", link);
        if (BaseActivity.currentActivity == null) {
            PLog.e("Basekit-utils;", "mActivity is null return title=%s", title);
            return;
        }

        Intent intent = Router.build(pagePath).with(bundle).getIntent(BaseActivity.currentActivity);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification refreshes the extras
        // of the one shared PendingIntent for the same target intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(BaseActivity.currentActivity,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(PddActivityThread.getApplication(), "message")
                        .setContentTitle(title)
                        .setContentText(messageBody).setSound(null).setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MIN).setAutoCancel(true);

        // MIUI builds get a separate small icon tinted with a fixed color. All others use the app
        // logo.
        if (RomOsUtil.isMiui()) {
            notificationBuilder.setSmallIcon(R.drawable.deliver_notice)
                    .setColor(SafeFormatUtils.safeParseColor("#FFE53B43"));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.deliver_logo);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PddActivityThread.getApplication());
        String time = String.valueOf(TimeStamp.getRealLocalTimeV2());
        // the last four digits of the current time serve as the notification id
        int notifyId = SafeFormatUtils.safeParseInt(SafeIndexUtils.safeSubstring(time,SafeCollections.length(time)-4));
        notificationManager.notify(notifyId, notificationBuilder.build());
    }


    /**
     * Uses the caller's context and the fixed label "Label". Unlike ClipboardUtils, it does not
     * check the service or catch failures.
     */
    public static void copyToClipboard(String orderSn, Context context) {
        ClipboardManager cm = (ClipboardManager) SensitiveApiGuard.getSystemService(context, Context.CLIPBOARD_SERVICE);

        ClipData mClipData = ClipData.newPlainText("Label", orderSn);
        SensitiveApiGuard.setPrimaryClip(cm, mClipData);
    }

}
