/*
 * Receives Honor push callbacks. A new non-empty token is passed to MsgPushController.reportToken
 * for upload, while a data message is only logged with its version, type, id and data.
 */
package com.valdanor.deliver.push.honor;

import android.text.TextUtils;

import com.android.efix.PatchProxy;
import com.android.efix.PatchInvoker;
import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.valdanor.core.log.Logger2;
import com.valdanor.deliver.push.MsgPushController;

public class HonorMsgService extends HonorMessageService {
    public static PatchInvoker patchRedirect;

    @Override
    public void onNewToken(String token) {
        if (PatchProxy.proxy(new Object[]{token}, this, patchRedirect, false, 2018).isSupported) {
            return;
        }
        Logger2.i("HonorMsgService", "receive pushToken: " + token);
        // Null or empty tokens are ignored rather than reported.
        if (!TextUtils.isEmpty(token)) {
            MsgPushController.reportToken(token);
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        if (PatchProxy.proxy(new Object[]{msg}, this, patchRedirect, false, 2020).isSupported) {
            return;
        }
        // A null message is logged as an error and otherwise ignored. Nothing in this service
        // routes or displays the payload.
        if (msg == null) {
            Logger2.e("HonorMsgService", "onMessageReceived, but msg is null");
            return;
        }
        Logger2.i("HonorMsgService", "onMessageReceived, version:" + msg.getVersion()
                + ", type:" + msg.getType()
                + ", id:" + msg.getMsgId()
                + ", data:" + msg.getData());
    }

}
