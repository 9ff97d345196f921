/*
 * Forwards push messages of biz type 380003 to the receiver that CommandCenterManager currently
 * holds. The constructor registers that same biz type with the manager. A static flag and lock
 * make the registration happen only once, however many handlers are built. handleMessage reads the
 * manager's current biz type and receiver pair, compares it with the message's biz type, and
 * passes the raw body on.
 */
package com.valdanor.foundation.basekit.command_center;

import android.util.Pair;

import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.command_center.CommandCenterManager;
import com.valdanor.pinduoduo.command_center.CommandCenterPush;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * cmd_center 的推送消息处理
 */
@TitanHandler(biztypes = {380003},
        pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class CommandCenterHandler implements ITitanPushHandler {

    private static final Object initLock = new Object();

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    // Double-checked: the unlocked read skips the lock once setup is done, and the second read
    // inside the lock stops two threads that both saw false from registering twice.
    public CommandCenterHandler() {
        if (!initialized.get()) {
            synchronized (initLock) {
                if (!initialized.get()) {
                    CommandCenterManager.getInstance().registerBizType(380003);
                    initialized.set(true);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(TitanPushMessage message) {
        if (message == null) {
            return true;
        }

        Pair<Integer/*biztype*/, CommandCenterPush.Receiver/*receiver*/> bizPairWithReceiver =
                CommandCenterManager.getInstance().getBizTypeAndReceiver();
        // A matching type returns true even when no receiver is set, and the body then goes
        // nowhere; any other type returns false.
        if (NullUnboxGuard.intValue(bizPairWithReceiver.first) == message.bizType) {
            if (bizPairWithReceiver.second != null) {
                Logger2.info("CommandCenterHandler", "Receive CommandCenter push message. " + message.msgBody);
                bizPairWithReceiver.second.onMessage(message.msgBody, message.bizType);
            }
            return true;
        } else {
            return false;
        }
    }

}
