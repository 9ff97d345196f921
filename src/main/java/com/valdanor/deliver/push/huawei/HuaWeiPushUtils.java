package com.valdanor.deliver.push.huawei;

import android.content.Context;

import com.tencent.mars.xlog.PLog;
import com.valdanor.deliver.push.MsgPushController;

/**
 * Push on EMUI phones. The maker's push SDK is not part of this build, so no token is issued: the
 * device is reported with an empty token, and there is no token to delete.
 */
public class HuaWeiPushUtils {
    private static final String TAG = "HuaWeiPushUtils";

    public static void initPush(Context context) {
        MsgPushController.initHms(context);
        PLog.i(TAG, "initPush: no token");
        MsgPushController.reportToken(null);
    }

    public static void deleteToken(Context context) {
        PLog.i(TAG, "deleteToken: no token");
    }
}
