/*
 * Receives push messages for one business type on the main process and turns them into in-app
 * broadcasts by sub-type. Sub-types in HttpStatusCodes.statusCodes get a notice carrying title,
 * content and jump URL from the JSON body. Sub-types 100 and 200 update the stored unread total. A
 * further fixed set only signals a new message. Every non-null message is then handed to
 * MsgPushUtil for display, whatever its sub-type.
 */
package com.valdanor.deliver.message;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.message.push.MsgPushUtil;
import com.valdanor.foundation.basekit.http.HttpStatusCodes;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.basekit.utils.GsonUtil2;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@TitanHandler(biztypes = 380001, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = false)
public class MsgPushHandler implements ITitanPushHandler {

    @Override
    public boolean handleMessage(TitanPushMessage titanPushMessage) {
        // A null push is reported as unhandled; any other message returns true below, even if no
        // branch matched.
        if (titanPushMessage == null) {
            return false;
        }
        PLog.i("MsgPushHandler", "msgBody=%s,subtype=%s", titanPushMessage.msgBody, titanPushMessage.subBizType);
        if(HttpStatusCodes.statusCodes.contains(titanPushMessage.subBizType)){
            Message2 message2 = new Message2("message_notice_msg_push");
            // A malformed body throws JSONException here and is only printed, so no notice is
            // sent, but the later steps still run.
            try {
                message2.payload.put("subBizType",titanPushMessage.subBizType);
                JSONObject object = new JSONObject(titanPushMessage.msgBody);
                // optString yields an empty string for a missing key, so absent fields go out as
                // empty text rather than failing.
                message2.payload.put("title",object.optString("title"));
                message2.payload.put("content",object.optString("content"));
                message2.payload.put("url",object.optString("jumpUrl"));
                MessageCenter.getInstance().send(message2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (titanPushMessage.subBizType == 100 || titanPushMessage.subBizType == 200) {
            JsonObject msgBody = GsonUtil2.fromJson(titanPushMessage.msgBody, JsonObject.class);
            // The stored count is the sum of both totals, e.g. 3 work and 5 package messages store
            // 8, replacing the previous value rather than adding to it.
            int workUnreadTotal = msgBody.get("workMsgUnreadTotal").getAsInt();
            int packageUnreadTotal = msgBody.get("packageMsgUnreadTotal").getAsInt();
            UserPrefs.setMessageUnreadCount(workUnreadTotal + packageUnreadTotal);
            // 发送消息通知
            MessageCenter.getInstance().send(new Message2("unread_message_count_change"));
            MessageCenter.getInstance().send(new Message2("message_new_msg_push"));
        }
       if (Arrays.asList(new Integer[]{401, 402, 403, 404, 405, 406, 420}).contains(titanPushMessage.subBizType)) {
            MessageCenter.getInstance().send(new Message2("message_new_msg_push"));
        }
        MsgPushUtil.showMessage(titanPushMessage);
        return true;
    }
}
