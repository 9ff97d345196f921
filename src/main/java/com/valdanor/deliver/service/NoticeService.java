/*
 * Turns push messages from the message center into user feedback: vibration, a system notification
 * and a sound chosen by the payload's subBizType. Three message names are registered in onCreate,
 * and onReceive branches on the name. Order-notice pushes and mall pushes both depend on the
 * order-notice user preference, while a login-status change unbinds push when the user is logged
 * out. No state is kept between messages.
 */
package com.valdanor.deliver.service;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.R;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.base.BaseActivity;
import com.valdanor.foundation.basekit.feedback.AudioPlayerManager;
import com.valdanor.foundation.basekit.feedback.VibratorManager;
import com.valdanor.foundation.basekit.service.AppService;
import com.valdanor.foundation.basekit.service.ServiceManager;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.NotificationUtils;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;

import java.util.Arrays;

import org.json.JSONException;

public class NoticeService extends AppService implements MessageReceiver {
    public static NoticeService getInstance() {
        return ServiceManager.getService(NoticeService.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        MessageCenter.getInstance().register(this, Arrays.asList("message_notice_msg_push",
                "message_login_status_change", "message_mall_msg_push"));
    }

    @Override
    public void onReceive(Message2 message2) {
        // Shared by both push branches; each reads the preference afresh, so a toggle takes effect
        // on the next message.
        boolean openNotification;
        if (SafeCollections.safeEquals(message2.name, (Object) "message_notice_msg_push")) {
            openNotification = UserPrefs.isOrderNotice();
            // Foreground state is only logged; feedback is given whether or not an activity is in
            // front.
            PLog.i("NoticeService", "openNotification=%s,inForeground=%s", openNotification,
                    BaseActivity.isForeground);
            if (!openNotification) {
                return;
            }
            VibratorManager.getInstance().vibrate();
            // optInt yields 0 when the key is missing or not numeric, which matches no branch
            // below, so such pushes get vibration and a notification but no sound.
            int subBizType = message2.payload.optInt("subBizType");

            NotificationUtils.showNotification("web_activity", message2.payload.optString("title"),
                    message2.payload.optString("content"), message2.payload.optString("url"), subBizType);

            // Codes 401 to 405 each queue their own clip and 406 queues the fallback clip; 300 and
            // 500 call dedicated play methods instead of naming a raw resource.
            if (subBizType == 300) {
                AudioPlayerManager.getInstance().playNewTaskSound(PddActivityThread.currentApplication());
            } else if (subBizType == 401) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_1);
            } else if (subBizType == 402) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_2);
            } else if (subBizType == 403) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_3);
            } else if (subBizType == 404) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_4);
            } else if (subBizType == 405) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_5);
            } else if (subBizType == 406) {
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.will_timeout_more);
            } else if(subBizType == 420){
                AudioPlayerManager.getInstance().enqueueRawResource(PddActivityThread.currentApplication(), R.raw.check_will_timeout);
                AudioPlayerManager.getInstance().playTimeoutSound(PddActivityThread.currentApplication());
            } else if (subBizType == 500) {
                AudioPlayerManager.getInstance().playTimeoutSound(PddActivityThread.currentApplication());
            }
        } else if (TextUtils.equals("message_login_status_change", message2.name)) {
            try {
                // getBoolean throws when login is absent or cannot be read as a boolean; that case
                // is only printed and push stays bound. A true value also leaves push as it is.
                if (!message2.payload.getBoolean("login")) {
                    MsgPushController.unbindPush();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.equals("message_mall_msg_push", message2.name)) {
            openNotification = UserPrefs.isOrderNotice();
            PLog.i("NoticeService", "openNotification=%s,inForeground=%s", openNotification,
                    BaseActivity.isForeground);
            // Mall pushes show no notification; they vibrate and, only for subBizType 1, play the
            // new-mall-task clip directly rather than queuing it.
            if (openNotification) {
                VibratorManager.getInstance().vibrate();
                int subBizType = message2.payload.optInt("subBizType");
                if (subBizType == 1) {
                    AudioPlayerManager.getInstance().playRawResource(PddActivityThread.currentApplication(), R.raw.new_mall_task);
                }
            }

        }

    }
}
