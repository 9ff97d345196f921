/*
 * Receives Titan pushes of business type 380002 in the main process and rebroadcasts two sub-types
 * through MessageCenter. Sub-type 300 becomes "message_notice_new_msg" and 310 becomes
 * "message_notice_new_reassign". Each broadcast carries the push body, parsed as JSON, as its
 * payload for listeners registered under those names.
 */
package com.valdanor.deliver;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台push实现
 */

@TitanHandler(biztypes = 380002, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = false)
public class NewMssagePushHandler implements ITitanPushHandler {
    @Override
    public boolean handleMessage(TitanPushMessage titanMsg) {
        // A null message is the only case reported as unhandled.
        if(null==titanMsg) return false;

        PLog.i("NewMssagePushHandler", "msgBody=%s,subtype=%s", titanMsg.msgBody, titanMsg.subBizType);
        if (titanMsg.subBizType == 300) {
            //后台通知消息进入的逻辑
            Message2 message = new Message2("message_notice_new_msg");
            try {
                // A body that is not valid JSON is logged, and no message is dispatched.
                message.payload = new JSONObject(titanMsg.msgBody);
                MessageCenter.getInstance().dispatch(message);
            } catch (JSONException e) {
                PLog.e("NewMssagePushHandler", Log.getStackTraceString(e));
            }
        } else if (titanMsg.subBizType == 310) {
            //后台重新分配包裹
            Message2 message = new Message2("message_notice_new_reassign");
            try {
                message.payload = new JSONObject(titanMsg.msgBody);
                MessageCenter.getInstance().dispatch(message);
            } catch (JSONException e) {
                PLog.e("NewMssagePushHandler", Log.getStackTraceString(e));
            }
        }
        // Returns true for any non-null message, including other sub-types and bodies that failed
        // to parse.
        return true;
    }
}
