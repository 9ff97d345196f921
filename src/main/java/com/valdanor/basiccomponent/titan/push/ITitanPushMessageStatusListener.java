package com.valdanor.basiccomponent.titan.push;

import com.valdanor.core.log.Logger2;

public interface ITitanPushMessageStatusListener {
    /**
     * Callers can pass this instead of null. Each callback only writes a log line and has no other
     * effect.
     */
    ITitanPushMessageStatusListener PLACE_HOLDER = new ITitanPushMessageStatusListener() {
        @Override
        public void onPushMsgHandled(String msgId, boolean succ) {
            Logger2.info("ITitanPushMessageStatusListener", "onPushMsgHandled msgId:%s, handled:%s",
                    msgId,succ);
        }

        @Override
        public void onPushMsgConfirmed(String msgId, boolean succ) {
            Logger2.info("ITitanPushMessageStatusListener", "onPushMsgConfirmed msgId:%s, succ:%s",
                    msgId,succ);
        }
    };

    /**
     * Push Message 是否被收到
     *
     * @param msgId push msg Id
     * @param handled 消息是否被callback的结果
     */
    void onPushMsgHandled(String msgId, boolean handled);

    /**
     * Push Message 是否被正确确认
     *
     * @param msgId push msg Id
     * @param succ Ack 结果
     */
    void onPushMsgConfirmed(String msgId, boolean succ);
}
