/*
 * Keeps a process-wide registry of multi-connection status listeners, grouped by link type and
 * keyed within each group by a handler id. registerListener takes the next id from a counter
 * shared by all link types and returns it. unregisterListener needs that id back, together with
 * the link type. dispatchConnectStatus calls every listener in the matching group with the status
 * and link info, and reports whether the group had any. Registration and whole-group removal lock
 * on the class so that group maps are not replaced concurrently.
 */
package com.valdanor.basiccomponent.titan.multiconnect;

import com.valdanor.basiccomponent.titan.ITitanMultiConnectStatusListener;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多条链接状态管理 分发
 */
public class TitanMultiConnectStatusDispatcher {

    private static final String TAG = "TitanMultiConnectStatusDispather";
    /**
     * Outer key is the link type and inner key the handler id; both levels are concurrent maps, so
     * dispatch can read them without the class lock.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener>> listenersByLinkType = new ConcurrentHashMap<>();
    /**
     * One counter for all link types, so ids are unique across types: the first registration gets
     * 0, the next 1, whatever their link types.
     */
    private static AtomicInteger handlerIdGenerator = new AtomicInteger(0);

    /**
     * Returns -1 for a null listener, which never collides with a real id since ids count up from
     * 0.
     */
    public static int registerListener(int linkType, ITitanMultiConnectStatusListener listener) {
        if (null == listener) {
            Logger2.error(TAG, "registerListener listener is null:linkType:%s", linkType);
            return -1;
        }
        int tempHandlerId;
        // The lock makes look-up, creation and re-insertion of the group map one step, so two
        // first registrations for the same link type cannot each build a map and lose one
        // listener.
        synchronized (TitanMultiConnectStatusDispatcher.class) {
        ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener> tempListeners = SafeCollections.get(listenersByLinkType, linkType);
        if (tempListeners == null) {
            tempListeners = new ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener>();
        }

        tempHandlerId = handlerIdGenerator.getAndIncrement();
        SafeCollections.put(tempListeners, tempHandlerId, listener);
        // Needed when the group map was just created; for an existing group it re-puts the same
        // map.
        SafeCollections.put(listenersByLinkType, linkType, tempListeners);
        }

        Logger2.info(TAG, "registerListener linkType:%d,handlerId:%d,listener:%s", linkType, tempHandlerId, listener);
        return tempHandlerId;
    }

    /**
     * An unknown link type or id only logs and returns. A group that becomes empty stays in the
     * outer map, which dispatch treats like a missing one.
     */
    public static void unregisterListener(int linkType, int handlerId) {
        Logger2.info(TAG, "unregisterListener linkType:%d handlerId:%d", linkType, handlerId);
        ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener> tempListeners = SafeCollections.get(listenersByLinkType, linkType);

        if (tempListeners == null) {
            Logger2.info(TAG, "linkType:%d handlerId:%d tempListeners is null", linkType, handlerId);
            return;
        }

        if (!tempListeners.containsKey(handlerId)) {
            Logger2.warn(TAG, "unregisterListener but listener not match, handlerId:%d", handlerId);
            return;
        }

        tempListeners.remove(handlerId);
    }

    /**
     * Drops the whole group, so ids issued for this link type no longer match anything on
     * unregister.
     */
    public static void unregisterAllListener(int linkType) {
        Logger2.info(TAG, "unregisterAllListener linkType:%d", linkType);
        synchronized (TitanMultiConnectStatusDispatcher.class) {
            listenersByLinkType.remove(linkType);
        }
    }

    /**
     * Returns false when the link type has no group or an empty one, true otherwise.
     * ConcurrentHashMap iteration is weakly consistent, so a listener added or removed during
     * dispatch may or may not be called, and the call order is not defined.
     */
    public static boolean dispatchConnectStatus(int linkType, int multiConnectChange, String linkInfo) {
        ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener> tempListeners = SafeCollections.get(listenersByLinkType, linkType);
        if (tempListeners == null || tempListeners.isEmpty()) {
            Logger2.info(TAG, "dispatchConnectStatus linkType:%d is null", linkType);
            return false;
        }

        Logger2.info(TAG, "dispatchConnectStatus linkType:%d status:%d linkInfo:%s", linkType, multiConnectChange, linkInfo);
        for (Map.Entry<Integer, ITitanMultiConnectStatusListener> entry : tempListeners.entrySet()) {
            ITitanMultiConnectStatusListener listener = entry.getValue();
            if (listener != null) {
                listener.onMultiConnectStatusChange(multiConnectChange, linkInfo);
            }
        }
        return true;
    }
}
