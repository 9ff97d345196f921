package com.valdanor.foundation.basekit.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.valdanor.deliver.R;
import com.valdanor.foundation.base.BaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Task notifications: the channels the app creates at start (each task kind with its own sound),
 * and a message notification whose tap opens the route it names.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    @After
    public void tearDown() {
        BaseActivity.currentActivity = null;
    }

    @Test
    public void channelsCarryTheirOwnSounds() {
        NotificationUtils.createNotificationChannels();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String base = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        assertEquals(base + R.raw.new_task, manager.getNotificationChannel("new_task").getSound().toString());
        assertEquals(base + R.raw.timeout, manager.getNotificationChannel("timeout").getSound().toString());
        assertEquals(base + R.raw.will_timeout, manager.getNotificationChannel("will_timeout").getSound().toString());
        NotificationChannel message = manager.getNotificationChannel("message");
        assertEquals("task_msg_id", message.getGroup());
    }

    @Test
    public void messageNotificationOpensItsRoute() throws Exception {
        NotificationUtils.createNotificationChannels();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a current page nothing is posted.
        NotificationUtils.showNotification("web_activity", "New task", "Pick up at gate 3", "https://take-api.deliver.example/t/1", 1);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        BaseActivity.currentActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NotificationUtils.showNotification("web_activity", "New task", "Pick up at gate 3", "https://take-api.deliver.example/t/1", 1);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("message", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.valdanor.deliver.web.WebActivity", tap.getComponent().getClassName());
        assertEquals("https://take-api.deliver.example/t/1", tap.getStringExtra("url"));
    }
}
