/*
 * Bridges action-id registrations onto titan push handlers: each action id is converted to a
 * business type and one shared handler is registered for it. On delivery, that handler converts
 * the business type back and hands the body to UnicastActionProvider. With the tables in
 * PushTypeMap, registering action id 13 listens on business type 24, and a push on 24 is delivered
 * as action id 13.
 */
package com.valdanor.basiccomponent.titan.push;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.core.log.Logger2;

public class RemoteControlPushOld2NewCompat {
    private static final String LOG_TAG = "RemoteControlPushCompat";

    /**
     * A single stateless handler instance serves every registered action id; the action id is
     * recovered from each message's bizType.
     */
    private static PushHandler pushHandler = new PushHandler();


    public static void registerActionId(int actionId) {
        int bizType = PushTypeMap.actionId2BizType(actionId);
        Logger2.info(LOG_TAG, "register actionId:%d, bizType:%d", actionId, bizType);
        Titan.registerTitanPushHandler(bizType, pushHandler);
    }

    public static void unregisterActionId(int actionId) {
        int bizType = PushTypeMap.actionId2BizType(actionId);
        Logger2.info(LOG_TAG, "unregister actionId:%d, bizType:%d", actionId, bizType);
        Titan.unregisterAllTitanPushHandler(bizType);
    }

    private static class PushHandler implements ITitanPushHandler {

        @Override
        public boolean handleMessage(TitanPushMessage msg) {
            // Null messages and empty bodies are rejected with false and never reach
            // UnicastActionProvider.
            if (null == msg || TextUtils.isEmpty(msg.msgBody)) {
                Logger2.error(LOG_TAG, "handleMessage but msg empty");
                return false;
            }
            final int actionId = PushTypeMap.bizType2ActionId(msg.bizType);
            Logger2.info(LOG_TAG, "handleMessage actionId:%d, bizType:%d", actionId, msg.bizType);
            // The result is whatever UnicastActionProvider returns for this action id and body.
            return UnicastActionProvider.dispatchBodyToAll(actionId, msg.msgBody);
        }
    }
}
