/*
 * Starts message push through MsgPushController after logging the call, then creates the app's
 * notification channels via NotificationUtils.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.basekit.utils.NotificationUtils;

public class PushInitTask implements InitTask {
    @Override
    public void init(Application application) {
        PLog.i("PushInitTask","PushInitTask");
        MsgPushController.initPush(application);
        NotificationUtils.createNotificationChannels();
    }
}
