/*
 * Starts the Xiaomi push SDK through h.a with an app id and key. It then builds a logger whose two
 * callbacks send errors with their stack trace to PLog.e and plain lines to Log.i. The
 * registration value is reported before that logger is handed to g.a.
 */
package com.valdanor.deliver.push.xiaomi;

import android.app.PddActivityThread;
import android.content.Context;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.xiaomi.a.a.a.a_2;
import com.xiaomi.mipush.sdk.g;
import com.xiaomi.mipush.sdk.h;
import com.valdanor.deliver.push.MsgPushController;

public class XiaoMiPushInitializer {
    public static void init(Context context) {
        h.a(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        PLog.i("XiaoMiInitTask", "init");
        a_2 newLogger = new a_2() {
            @Override
            public void a(String content, Throwable throwable) {
                PLog.e("XiaoMiInitTask", content + ",\nerror:" + Log.getStackTraceString(throwable));
            }

            @Override
            public void a(String content) {
                Log.i("XiaoMiInitTask", content);
            }
        };
        // Uses the application from PddActivityThread rather than the context passed to init.
        reportRegId(PddActivityThread.getApplication());
        g.a(context, newLogger);
    }

    /**
     * Passes whatever h.l returns for the context straight to reportToken, with no check in
     * between.
     */
    public static void reportRegId(Context context) {
        // 获取token
        String regId = h.l(context);
        MsgPushController.reportToken(regId);
    }
}
