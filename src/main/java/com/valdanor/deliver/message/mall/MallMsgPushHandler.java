package com.valdanor.deliver.message.mall;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

/**
 * Receives Titan pushes of biz type 380006 (mall orders) in the main process and passes each on
 * as message_mall_msg_push with its subBizType, which NoticeService turns into a vibration and,
 * for subBizType 1, the new-mall-task sound.
 */
@TitanHandler(biztypes = 380006, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = false)
public class MallMsgPushHandler implements ITitanPushHandler {

    @Override
    public boolean handleMessage(TitanPushMessage titanPushMessage) {
        if (titanPushMessage == null) {
            return false;
        }
        PLog.i("MallMsgPushHandler", "msgBody=%s,subtype=%s", titanPushMessage.msgBody, titanPushMessage.subBizType);
        Message2 message2 = new Message2("message_mall_msg_push");
        message2.put("subBizType", titanPushMessage.subBizType);
        MessageCenter.getInstance().send(message2);
        return true;
    }
}
