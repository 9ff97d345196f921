/*
 * Keeps a process-wide registry of multicast handlers grouped by business type and fans each
 * incoming message out to every handler registered for that type. registerHandler hands out ids
 * from one counter shared by all types, so an id is unique across types, not only within one.
 * unregisterHandler drops one id, while unregisterAllHandler drops the whole inner map of a type.
 * dispatchMessage does not run handlers itself: it posts each call to the main thread or the push
 * handler thread, as the delegate asks, so it returns before any handler runs. All state is static
 * and held in concurrent maps, so registration, removal and dispatch may come from different
 * threads.
 */
package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanMulticastDispatcher {
    private static final String TAG = "TitanMulticastDispatcher";

    /**
     * Outer key is bizType and inner key is the handler id; an inner map appears with the first
     * registration for a type and is removed whole by unregisterAllHandler.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>> handlersByBizType = new ConcurrentHashMap();
    /**
     * Starts at 0 and is never reset, so ids are not reused within the process and the -1 failure
     * value cannot clash with a real id.
     */
    private static AtomicInteger handlerIdGenerator = new AtomicInteger(0);

    /**
     * Returns the new id, or -1 when the delegate or the handler it wraps is null; registering the
     * same delegate twice gives it two distinct ids.
     */
    public static int registerHandler(int bizType, TitanMulticastHandlerDelegate handler){
        if (handler == null || handler.getTitanMulticastHandler() == null){
            Logger2.e(TAG, "registerHandler handler null ,bizType:%d", bizType);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> handlers =
                SafeCollections.get(handlersByBizType, bizType);
        // The id is taken once before the loop, so a retry stores the handler under the same id.
        int id = handlerIdGenerator.getAndIncrement();
        while (true) {
            if (handlers == null) {
                handlers = new ConcurrentHashMap();
                // putIfAbsent makes concurrent first registrations for one type share a single
                // inner map instead of one overwriting the other.
                ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> existing = handlersByBizType.putIfAbsent(bizType, handlers);
                if (existing != null) {
                    handlers = existing;
                }
            }
            SafeCollections.put(handlers, id, handler);
            // The handler is in place only once its inner map is still the one stored for the
            // bizType; otherwise the map was dropped meanwhile and the handler goes into the new one.
            ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> current = handlersByBizType.get(bizType);
            if (current == handlers) {
                break;
            }
            // If current is null because all handlers of the type were dropped, the next pass
            // creates a fresh map; the copy left in the dropped map is no longer reachable.
            handlers = current;
        }
        Logger2.i(TAG, "registerHandler  done bizType:%d, handlerId:%d,dispatchInMain:%s, handler:%s", bizType, id, handler.isDispatchInMainThread(), handler.getTitanMulticastHandler());
        return id;
    }

    /**
     * Removes every handler of the type at once; later unregisterHandler calls with those ids only
     * log and return.
     */
    public static void unregisterAllHandler(final int bizType) {
        Logger2.i(TAG, "unregisterAllHandler bizType:%d", bizType);
        if (handlersByBizType.containsKey(bizType)) {
            handlersByBizType.remove(bizType);
            Logger2.i(TAG, "unregisterAllHandler bizType:%d  done!", bizType);
        }
    }

    /**
     * An unknown type or id only logs; the inner map stays even when emptied, which
     * dispatchMessage treats like a missing map.
     */
    public static void unregisterHandler(final int bizType, final int handlerId) {
        Logger2.i(TAG, "unregisterHandler bizType:%d,handlerId:%d", bizType, handlerId);

        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> handlers =
                SafeCollections.get(handlersByBizType, bizType);
        if (handlers == null) {
            Logger2.i(TAG, "bizType:%d tmpHandlers is null", bizType);
            return;
        }

        if (!handlers.containsKey(handlerId)) {
            Logger2.i(TAG, "unregisterHandler but handler not match ,handlerId:%d,tmpHandlers.size:%d", handlerId, handlers.size());
            return;
        }

        handlers.remove(handlerId);
    }

    /**
     * Returns false for a null message or when no handlers exist, and true once the calls are
     * posted, whatever the handlers later do.
     */
    public static boolean dispatchMessage(int bizType, String groupId, final TitanMulticastMsg msg) {
        if (msg == null) {
            Logger2.e(TAG, "msg is null, bizType:%d", bizType);
            return false;
        }
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> handlers =
                SafeCollections.get(handlersByBizType, bizType);

        if (handlers == null || handlers.size() <= 0) {
            Logger2.w(TAG, "handleMessage bizType:%d, msg:%s, handler is null",bizType,msg);
            return false;
        }

        Logger2.i(TAG, "handleMessage bizType:%d, groupId:%s,msg:%s",bizType, groupId, msg);
        // Iteration over a ConcurrentHashMap is weakly consistent, so a handler added or removed
        // during this loop may or may not get this message.
        for (Map.Entry<Integer, TitanMulticastHandlerDelegate> elem : handlers.entrySet()) {
            if (elem.getKey() == null || elem.getValue() == null) {
                Logger2.e(TAG, "invalid handler in map");
                continue;
            }
            final TitanMulticastHandlerDelegate handler = elem.getValue();
            Logger2.i(TAG, "handleMessage handlerId:%d, handler:%s",elem.getKey(),handler);
            if (handler instanceof TitanMulticastHandlerDelegate) {
                // Each delegate picks its own thread, so the handlers of one message can run on
                // different threads in no fixed order.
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
                Logger2.e(TAG, "invalid handler type");
            }
        }
        return true;
    }
}
