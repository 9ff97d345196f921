/*
 * Starts the Honor push client and requests its token, each only when PushOsUtil reports Honor
 * push support. initHonor is reached from MsgPushController.initPush, and fetchPushToken from
 * bindPush. The token arrives asynchronously in the callback and, if non-empty, goes to
 * MsgPushController.reportToken.
 */
package com.valdanor.deliver.push.honor;

import android.content.Context;
import android.text.TextUtils;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.push.MsgPushController;
import com.valdanor.foundation.basekit.utils.PushOsUtil;

public class HonorPushInitializer {
    public static PatchInvoker patchRedirect;

    public static void initHonor(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, patchRedirect, true, 1986).isSupported) {
            return;
        }
        // Checked again here even though initPush already chose this branch, so a direct caller on
        // an unsupported device does nothing.
        boolean isSupport = PushOsUtil.isHonorPushSupported();
        Logger2.i("HonorInitTask", "init start, isSupport: " + isSupport);
        if (isSupport) {
            HonorPushClient.getInstance().init(context, true);
        }
    }

    public static void fetchPushToken(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, null, patchRedirect, true, 1994).isSupported) {
            return;
        }
        if (PushOsUtil.isHonorPushSupported()) {
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback() {
                public PatchInvoker patchRedirect;

                @Override
                public void onSuccess(Object o) {
                    // The SDK hands the token over as an Object. It is cast to String and passed
                    // to onTokenReceived, where the patch check and reporting happen.
                    onTokenReceived((String) o);
                }

                public void onTokenReceived(String token) {
                    if (PatchProxy.proxy(new Object[]{token}, this, patchRedirect, false, 2004).isSupported) {
                        return;
                    }
                    PLog.i("HonorInitTask", "getPushToken success, token:" + token);
                    // An empty token is logged but not reported.
                    if (!TextUtils.isEmpty(token)) {
                        MsgPushController.reportToken(token);
                    }

                }

                @Override
                public void onFailure(int errorCode, String errorString) {
                    if (PatchProxy.proxy(new Object[]{errorCode,errorString}, this, patchRedirect, false,
                            2021).isSupported) {
                        return;
                    }
                    // A failure is only logged and no retry is scheduled. The token is requested
                    // again only when fetchPushToken is next called.
                    PLog.i("HonorInitTask", "getPushToken fail, errorCode: " + errorCode + ", errorString: " + errorString);
                }
            });
        }
    }
}
