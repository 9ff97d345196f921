/*
 * Push handler for biz type 6, received in the main process. It parses the message body as JSON
 * into an XlogUploadInfo and starts an upload through XlogUploadManager. It returns true even when
 * the body is empty and nothing is uploaded.
 */
package com.valdanor.startup.xlog;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

@TitanHandler(biztypes = 6, pushProcBackUp = true, pushMsgReceiveProc = TitanPushProcess.MAIN)
public class XlogUploadMsgHandler implements ITitanPushHandler {
    @Override
    public boolean handleMessage(TitanPushMessage message) {
        PLog.i("PDD.XlogUploadMsgHandler", message.msgBody);
        // An empty body is skipped. A body that parses to null still reaches upload, which logs it
        // and returns.
        if (!TextUtils.isEmpty(message.msgBody)) {
            XlogUploadInfo xlogUploadInfo = GsonUtil2.fromJson(message.msgBody, XlogUploadInfo.class);
            XlogUploadManager.getInstance().upload(xlogUploadInfo);
        }
        return true;
    }
}
