package com.valdanor.deliver.message.push;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.message.entity.Message;
import com.valdanor.deliver.message.notification.GlobalNotificationViewHolder;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.foundation.basekit.utils.PageStackManager;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Shows a Titan push as an in-app top banner over the foreground activity. One banner holder is
 * kept and rebound when the foreground activity changes.
 */
public class MsgPushUtil {
    private static final String TAG = "MsgPushUtil";

    private static GlobalNotificationViewHolder holder;
    private static Activity boundActivity;

    public static void showMessage(final TitanPushMessage pushMessage) {
        if (pushMessage == null || TextUtils.isEmpty(pushMessage.msgBody)) {
            return;
        }
        final Message message = GsonUtil2.fromJson(pushMessage.msgBody, Message.class);
        // Pushes that carry only counters (subtypes 100/200) have nothing to show.
        if (message == null || (TextUtils.isEmpty(message.title) && TextUtils.isEmpty(message.content))) {
            PLog.i(TAG, "nothing to show, subBizType=%s", pushMessage.subBizType);
            return;
        }
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "MsgPushUtil#showMessage", new Runnable() {
            @Override
            public void run() {
                show(message, pushMessage);
            }
        });
    }

    private static void show(Message message, TitanPushMessage pushMessage) {
        Activity activity = PageStackManager.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            PLog.i(TAG, "no foreground activity");
            return;
        }
        ViewGroup parent = activity.findViewById(android.R.id.content);
        if (holder == null || boundActivity != activity) {
            // The holder keeps the first parent it is given, so a new activity gets a new holder.
            holder = new GlobalNotificationViewHolder(activity);
            boundActivity = activity;
        }
        holder.showMessage(message, parent, pushMessage, ScreenUtil.getStatusBarHeight(activity));
    }
}
