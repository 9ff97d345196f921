/*
 * Asks the Honor push client to delete the device's push token; MsgPushController.unbindPush calls
 * this on Honor-capable devices. Both outcomes are only logged.
 */
package com.valdanor.deliver.push.honor;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.tencent.mars.xlog.PLog;

public class HonorPushUtil {
    public static PatchInvoker patchRedirect;

    public static void unbindPush() {
        if (PatchProxy.proxy(null, patchRedirect, true, 2033).isSupported) {
            return;
        }
        // Unlike the initializer, this method makes no support check. The caller's
        // isHonorPushSupported branch is what gates this call.
        HonorPushClient.getInstance().deletePushToken(new HonorPushCallback() {
            public PatchInvoker patchRedirect;

            @Override
            public void onSuccess(Object o) {
                // The success value is cast to Void and handed to onUnbindSuccess, which carries
                // the patch check and the log line.
                onUnbindSuccess((Void) o);
            }

            public void onUnbindSuccess(Void result) {
                if (PatchProxy.proxy(new Object[]{result}, this, patchRedirect, false, 2031).isSupported) {
                    return;
                }
                PLog.i("HonorPushUtil","honor unbind success");
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                if (PatchProxy.proxy(new Object[]{errorCode,errorString}, this, patchRedirect, false,
                        2032).isSupported) {
                    return;
                }
                // A failed delete is only logged with its code and message, and nothing retries
                // it.
                PLog.i("HonorPushUtil","honor unbind onFailure, errorCode: " + errorCode + ", errorString: " + errorString);
            }
        });
    }
}
