package com.valdanor.deliver.push.vivo;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.push.MsgPushController;

/**
 * Push on vivo phones. The maker's push SDK is not part of this build, so registration yields no
 * id; the device is still reported, with an empty token, as XiaoMiPushInitializer does while its
 * id is not ready.
 */
public class VivoInitTask {
    private static final String TAG = "VivoInitTask";

    public static void initPush(Context context) {
        PLog.i(TAG, "init: vendor push SDK not bundled, no registration");
    }

    public static void reportRegisterId(Context context) {
        PLog.i(TAG, "report: no registerId");
        MsgPushController.reportToken(null);
    }
}
