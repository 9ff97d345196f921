/*
 * Adapts titan push messages to inbox consumers: registerInbox stores an inbox under a business
 * type and registers one shared handler for that type. On delivery, that handler looks up the
 * inbox by the message's business type and passes it an InboxMessage. The type mapping is the
 * identity, so inbox type and business type are the same number: an inbox registered as type 5
 * receives pushes with bizType 5.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.inbox.InboxMessage;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.concurrent.ConcurrentHashMap;

public class InboxPushOld2NewCompat {
    private static final String LOG_TAG = "InboxPushOld2NewCompat";

    /**
     * One inbox per business type; registering again for the same type replaces the earlier inbox.
     */
    private static ConcurrentHashMap<Integer, Inbox> inboxes = new ConcurrentHashMap<>();
    private static PushHandler pushHandler = new PushHandler();

    public static void registerInbox(int inboxType, Inbox inbox) {
        Logger2.info(LOG_TAG, "registerInbox type:%d, inbox:%s", inboxType, inbox);
        if (null == inbox) {
            Logger2.error(LOG_TAG, "registerInbox type:%d, but inbox null", inboxType);
            return;
        }
        int bizType = PushTypeMap.inboxType2BizType(inboxType);
        SafeCollections.put(inboxes, Integer.valueOf(bizType), inbox);
        Titan.registerTitanPushHandler(bizType, pushHandler);
    }

    /**
     * The inbox argument is only logged. Whatever inbox holds the type is removed, and every push
     * handler for that business type is dropped from the dispatcher, not only the one added by
     * registerInbox.
     */
    public static void unregisterInbox(int inboxType, Inbox inbox) {
        Logger2.info(LOG_TAG, "unregisterInbox type:%d, inbox:%s", inboxType, inbox);
        int bizType = PushTypeMap.inboxType2BizType(inboxType);
        inboxes.remove(bizType);
        TitanPushDispatcher.unregisterAllHandlers(bizType);
    }

    private static class PushHandler implements ITitanPushHandler {

        @Override
        public boolean handleMessage(TitanPushMessage msg) {
            if (null == msg) {
                return false;
            }
            Inbox inbox = SafeCollections.get(inboxes, Integer.valueOf(msg.bizType));
            if (null == inbox) {
                Logger2.error(LOG_TAG, "handleMessage type:%d, but inbox null", msg.bizType);
                return false;
            }
            InboxMessage inboxMessage = new InboxMessage();
            int type = PushTypeMap.bizType2InboxType(msg.bizType);
            // The mapped type equals bizType, so only non-positive business types leave the
            // message type unset.
            if (type > 0) {
                inboxMessage.setType(type);
            } else {
                Logger2.error(LOG_TAG, "handleMessage type:%d, bizType:%d not found", type, msg.bizType);
            }
            inboxMessage.setSubType(msg.subBizType);
            // A push carries no inbox offset, so -1 is set in its place.
            inboxMessage.setOffset(-1L);
            inboxMessage.setContent(msg.msgBody);
            inbox.didReceiveMessage(inboxMessage);
            return true;
        }
    }
}
