package com.valdanor.deliver.push.vivo;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.push.MsgPushController;

/**
 * Push on vivo phones. The maker's push SDK is not part of this build, so registration yields no
 * id; the device is still reported, with an empty token, as XiaoMiPushInitializer does when its id
 * is not ready.
 */
public class VivoInitTask {
    private static final String TAG = "VivoInitTask";
    private static String registerId;

    public static void initPush(Context context) {
        PLog.i(TAG, "init, vendor push SDK not bundled, registerId=" + registerId);
    }

    public static void reportRegisterId(Context context) {
        PLog.i(TAG, "report registerId=" + registerId);
        MsgPushController.reportToken(registerId);
    }
}
