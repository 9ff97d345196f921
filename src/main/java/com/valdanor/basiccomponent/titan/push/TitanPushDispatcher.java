/*
 * Keeps registries of push handlers keyed by business type and fans each incoming message out to
 * every handler registered for that type. Registration assigns each handler an id from a counter,
 * and unregisterHandler later needs that id plus the business type. Dispatch never runs a handler
 * inline: each one is posted as a Runnable to the main thread or the push handler thread,
 * according to its delegate's flag. The return value therefore only says whether any handler was
 * found. Raw TitanPushBizInfo messages go to both the text registry and the binary registry.
 */
package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanPushDispatcher {
    private static final String LOG_TAG = "TitanPushDispatcher";

    /**
     * The outer key is the business type and the inner key the handler id. Inner maps are created
     * lazily on first registration; unregisterHandler never removes them, only
     * unregisterAllHandlers does.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushHandlerDelegate>> pushHandlers = new ConcurrentHashMap<>();
    /**
     * One counter serves all business types and starts at 0, so ids do not collide across types
     * and the first id is distinct from the -1 failure result.
     */
    private static AtomicInteger handlerIdGenerator = new AtomicInteger(0);

    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>> binaryPushHandlers = new ConcurrentHashMap<>();
    /**
     * A separate counter, so a binary handler id can equal a text handler id; each id only has
     * meaning in its own registry.
     */
    private static AtomicInteger binaryHandlerIdGenerator = new AtomicInteger(0);

    /**
     * Synchronized so that two first registrations for one type cannot each create an inner map
     * and have one overwrite the other's.
     */
    public static synchronized int registerHandler(int bizType, TitanPushHandlerDelegate pushHandler) {
        if (null == pushHandler || null == pushHandler.getTitanPushHandler()) {
            Logger2.error(LOG_TAG, "registerHandler handler null, bizType:%d", bizType);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = SafeCollections.get(pushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers) {
            tmpHandlers = new ConcurrentHashMap<>();
        }
        int handlerId = handlerIdGenerator.getAndIncrement();

        SafeCollections.put(tmpHandlers, Integer.valueOf(handlerId), pushHandler);
        // Putting the inner map back changes nothing when it already existed, but it is the step
        // that stores a newly created one.
        SafeCollections.put(pushHandlers, Integer.valueOf(bizType), tmpHandlers);
        Logger2.info(LOG_TAG, "registerHandler bizType:%d, handler:%s,dispatchInMain:%s, handlerId:%d",
                bizType, pushHandler.getTitanPushHandler(), pushHandler.isDispatchInMainThread(), handlerId);
        return handlerId;
    }

    public static synchronized int registerBinaryHandler(int bizType, TitanPushBinaryHandlerDelegate delegate) {
        if (null == delegate || null == delegate.getTitanPushBinaryHandler()) {
            Logger2.error(LOG_TAG, "registerBinaryHandler handler null, bizType:%d", bizType);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = SafeCollections.get(binaryPushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers) {
            tmpHandlers = new ConcurrentHashMap<>();
        }
        int handlerId = binaryHandlerIdGenerator.getAndIncrement();

        SafeCollections.put(tmpHandlers, Integer.valueOf(handlerId), delegate);
        SafeCollections.put(binaryPushHandlers, Integer.valueOf(bizType), tmpHandlers);
        Logger2.info(LOG_TAG, "registerBinaryHandler bizType:%d, handler:%s,dispatchInMain:%s, handlerId:%d",
                bizType, delegate.getTitanPushBinaryHandler(), delegate.isDispatchInMainThread(), handlerId);
        return handlerId;
    }

    /**
     * Drops the whole inner map, so ids issued earlier for this type become unknown, and later
     * unregisterHandler calls for them only log.
     */
    public static synchronized void unregisterAllHandlers(int bizType) {
        Logger2.info(LOG_TAG, "unregisterAllHandler bizType:%d", bizType);
        pushHandlers.remove(Integer.valueOf(bizType));
    }

    public static synchronized void unregisterAllBinaryHandlers(int bizType) {
        Logger2.info(LOG_TAG, "unregisterAllBinaryHandler bizType:%d", bizType);
        binaryPushHandlers.remove(Integer.valueOf(bizType));
    }

    /**
     * Not synchronized; it relies on the inner map being concurrent. An emptied inner map stays
     * registered, and handleMessage then treats it like having no handler.
     */
    public static void unregisterHandler(int bizType, int handlerId) {
        Logger2.info(LOG_TAG, "unregisterHandler bizType:%d, handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = SafeCollections.get(pushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers) {
            Logger2.info(LOG_TAG, "bizType:%d, tmpHandlers is null", bizType);
            return;
        }
        // Unknown ids are logged and ignored, so unregistering the same id twice has no further
        // effect.
        if (!tmpHandlers.containsKey(Integer.valueOf(handlerId))) {
            Logger2.warn(LOG_TAG, "unregisterHandler but handler not match, handlerId:%d, tmpHandlers.size:%d", handlerId, tmpHandlers.size());
            return;
        }
        tmpHandlers.remove(Integer.valueOf(handlerId));
    }

    public static void unregisterBinaryHandler(int bizType, int handlerId) {
        Logger2.info(LOG_TAG, "unregisterBinaryHandler bizType:%d, handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = SafeCollections.get(binaryPushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers) {
            Logger2.info(LOG_TAG, "bizType:%d, tmpHandlers is null", bizType);
            return;
        }
        if (!tmpHandlers.containsKey(Integer.valueOf(handlerId))) {
            Logger2.warn(LOG_TAG, "unregisterBinaryHandler but handler not match, handlerId:%d, tmpHandlers.size:%d", handlerId, tmpHandlers.size());
            return;
        }
        tmpHandlers.remove(Integer.valueOf(handlerId));
    }

    /**
     * Returns true as soon as at least one handler is registered, before any handler has run, and
     * the handlers' own boolean results are discarded. Example: two handlers for bizType 7 produce
     * two posted runnables and an immediate true.
     */
    public static boolean handleMessage(final int bizType, final TitanPushMessage msg) {
        if (null == msg) {
            Logger2.error(LOG_TAG, "msg is null, bizType:%d", bizType);
            return false;
        }
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> tmpHandlers = SafeCollections.get(pushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers || tmpHandlers.size() <= 0) {
            Logger2.warn(LOG_TAG, "handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
            return false;
        }
        Logger2.info(LOG_TAG, "handleMessage bizType:%d, msg:%s", bizType, msg);
        // Iterates the live concurrent map, so handlers added or removed during the loop may or
        // may not receive this message.
        for (Map.Entry<Integer, TitanPushHandlerDelegate> entry : tmpHandlers.entrySet()) {
            if (null != entry.getKey() && null != entry.getValue()) {
                Logger2.info(LOG_TAG, "handleMessage handlerId:%d, handler:%s", entry.getKey(), entry.getValue());
                final TitanPushHandlerDelegate handler = entry.getValue();
                if (handler instanceof TitanPushHandlerDelegate) {
                    // The runnable captures the handler, so unregistering it after this point does
                    // not stop a delivery that is already posted.
                    if (handler.isDispatchInMainThread()) {
                        ThreadRegistry.dispatchInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(msg);
                            }
                        });
                    } else {
                        ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.handleMessage(msg);
                            }
                        });
                    }
                } else {
                    Logger2.error(LOG_TAG, "invalid handler type");
                }
            } else {
                Logger2.error(LOG_TAG, "invalid handler in map");
            }
        }
        return true;
    }

    /**
     * The text registry is served first from a converted TitanPushMessage, then the binary
     * registry. The result is true if either side had handlers: with no text handlers and one
     * binary handler, the first call gives false and the binary stage then sets true.
     */
    public static boolean handleMessage(final int bizType, final TitanPushBizInfo msg) {
        if (null == msg) {
            Logger2.error(LOG_TAG, "msg is null, bizType:%d", bizType);
            return false;
        }
        boolean result = false;
        TitanPushMessage pushMessage = TitanUtil.TitanPushBizInfo2PushMessage(bizType, msg);
        result = TitanPushDispatcher.handleMessage(bizType, pushMessage);
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> tmpHandlers = SafeCollections.get(binaryPushHandlers, Integer.valueOf(bizType));
        if (null == tmpHandlers || tmpHandlers.size() <= 0) {
            Logger2.warn(LOG_TAG, "binary handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
            return result;
        }
        Logger2.info(LOG_TAG, "binary handleMessage bizType:%d, msg:%s", bizType, msg);
        result = true;
        for (Map.Entry<Integer, TitanPushBinaryHandlerDelegate> entry : tmpHandlers.entrySet()) {
            if (null != entry.getKey() && null != entry.getValue()) {
                Logger2.info(LOG_TAG, "binary handleMessage handlerId:%d", entry.getKey());
                final TitanPushBinaryHandlerDelegate handler = entry.getValue();
                if (handler instanceof TitanPushBinaryHandlerDelegate) {
                    if (handler.isDispatchInMainThread()) {
                        ThreadRegistry.dispatchInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Conversion happens inside the runnable, once per binary handler
                                // and on the thread that handler runs on, not on the caller's
                                // thread.
                                TitanPushBinaryMessage binMsg = TitanUtil.TitanPushBizInfo2PushBinaryMessage(bizType, msg);
                                handler.handleMessage(binMsg);
                            }
                        });
                    } else {
                        ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                            @Override
                            public void run() {
                                TitanPushBinaryMessage binMsg = TitanUtil.TitanPushBizInfo2PushBinaryMessage(bizType, msg);
                                handler.handleMessage(binMsg);
                            }
                        });
                    }
                } else {
                    Logger2.error(LOG_TAG, "binary invalid handler type");
                }
            } else {
                Logger2.error(LOG_TAG, "invalid handler in map");
            }
        }
        return result;
    }
}
