/*
 * Routes unicast push messages to the handlers registered for their integer action id. Two static
 * maps keep separate lists per id: one for the older handler type, which takes only the body
 * string, and one for the newer type, which takes a UnicastMessage. Each type has its own register
 * and unregister pair. Both dispatch methods call every newer handler for the id first and then
 * every older one. They return true only if at least one handler ran. The lists are copy-on-write,
 * so a dispatch loops over a snapshot, and handlers added or removed mid-dispatch do not disturb
 * it.
 */
package com.valdanor.basiccomponent.titan.push;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnicastActionProvider {
    private static final String logTag = "TitanUnicastActionProvider";
    /**
     * Maps an action id to its older-style handlers. Unregistering with a null handler removes the
     * whole entry for that id.
     */
    private static ConcurrentHashMap<Integer, CopyOnWriteArrayList<ITitanUnicastActionHandler>> handlers = new ConcurrentHashMap<>();
    /**
     * Maps an action id to its newer-style handlers, kept apart from the older map so each id can
     * hold both kinds at once.
     */
    private static ConcurrentHashMap<Integer, CopyOnWriteArrayList<ITitanUnicastActionNewHandler>> newHandlers = new ConcurrentHashMap<>();

    @Deprecated
    public static void registerHandler(int actionId, ITitanUnicastActionHandler handler) {
        if (handler == null) {
            Logger2.error("TitanUnicastActionProvider", "registerHandler handler null");
            return;
        }
        Logger2.info("TitanUnicastActionProvider", "registerHandler actionId:%d, handler:%s", Integer.valueOf(actionId), handler);
        // If the id has no list yet, putIfAbsent settles a race: two threads registering the first
        // handlers for the same id both end up adding to the one list that won, so neither add is
        // lost.
        CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(handlers, Integer.valueOf(actionId));
        if (tmpHandlers == null) {
            tmpHandlers = new CopyOnWriteArrayList();
            CopyOnWriteArrayList<ITitanUnicastActionHandler> existing = handlers.putIfAbsent(Integer.valueOf(actionId), tmpHandlers);
            if (existing != null) {
                tmpHandlers = existing;
            }
        }
        // Duplicates are not checked. A handler registered twice is called twice per dispatch, and
        // one unregister removes only its first occurrence.
        tmpHandlers.add(handler);
        // This stores the same list under the id again. If a null unregister removed the entry
        // after the lookup above, this put inserts it back.
        SafeCollections.put(handlers, Integer.valueOf(actionId), tmpHandlers);
    }

    @Deprecated
    public static void unregisterHandler(int actionId, ITitanUnicastActionHandler handler) {
        Object loggedHandler;
        String tag = "TitanUnicastActionProvider";
        // The log arguments are built by hand so that a null handler is printed as the text
        // "null".
        StringBuilder sb = new StringBuilder();
        sb.append("unregisterHandler actionId:%d, handler:%s");
        Object[] logArgs = new Object[2];
        logArgs[0] = Integer.valueOf(actionId);
        if (handler == null) {
            loggedHandler = "null";
        } else {
            loggedHandler = handler;
        }
        logArgs[1] = loggedHandler;
        Logger2.info(tag, sb.toString(), logArgs);
        // a null handler drops every handler registered for this action
        if (handler == null) {
            handlers.remove(Integer.valueOf(actionId));
            return;
        }
        CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(handlers, Integer.valueOf(actionId));
        if (tmpHandlers == null) {
            Logger2.info("TitanUnicastActionProvider", "actionId:%d, tmpHandlers is null");
            return;
        }
        // The contains check only decides whether to log a warning. Removing the last handler
        // leaves an empty list in the map, so the id keeps its entry.
        if (!tmpHandlers.contains(handler)) {
            Logger2.warn("TitanUnicastActionProvider", "unregisterHandler but handler not match, handler:%s, tmpHandlers.size:%d", handler, Integer.valueOf(SafeCollections.size(tmpHandlers)));
        } else {
            tmpHandlers.remove(handler);
        }
    }

    @Deprecated
    public static boolean dispatchBodyToAll(int actionId, String msgBody) {
        // A null or empty body returns false before any handler lookup. No handler is called.
        if (TextUtils.isEmpty(msgBody)) {
            Logger2.error("TitanUnicastActionProvider", "msg is empty, actionId:%d", Integer.valueOf(actionId));
            return false;
        }
        Logger2.info("TitanUnicastActionProvider", "handlers handleMessage actionId:%d, msg:%s", Integer.valueOf(actionId), msgBody);
        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> newTmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(newHandlers, Integer.valueOf(actionId));
        boolean willHandle = false;
        if (newTmpHandlers != null) {
            Iterator it = newTmpHandlers.iterator();
            while (it.hasNext()) {
                ITitanUnicastActionNewHandler handler = (ITitanUnicastActionNewHandler) it.next();
                Logger2.info("TitanUnicastActionProvider", "new handlers handleMessage handler:%s", handler);
                // Each newer handler gets its own fresh UnicastMessage with subType 0, so one
                // handler changing its message cannot affect the next. For example, an id with two
                // newer handlers and one older handler gives three calls and returns true.
                UnicastMessage msg = new UnicastMessage();
                msg.subType = 0;
                msg.msgBody = msgBody;
                // An exception thrown by a handler escapes this method and skips every remaining
                // handler, including all of the older-style ones.
                handler.handleAction(msg);
                willHandle = true;
            }
        }
        CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(handlers, Integer.valueOf(actionId));
        if (tmpHandlers != null) {
            Iterator it2 = tmpHandlers.iterator();
            while (it2.hasNext()) {
                ITitanUnicastActionHandler handler2 = (ITitanUnicastActionHandler) it2.next();
                Logger2.info("TitanUnicastActionProvider", "old handlers handleMessage handler:%s", handler2);
                handler2.handleAction(msgBody);
                willHandle = true;
            }
        }
        if (!willHandle) {
            Logger2.error("TitanUnicastActionProvider", "actionId:%d, msg:%s has no handlers", Integer.valueOf(actionId), msgBody);
        }
        // True if any handler in either map was called, whether or not it handled the body.
        return willHandle;
    }

    /**
     * Newer-style registration, with the same lookup, putIfAbsent and re-put steps as the older
     * one above.
     */
    public static void registerHandler(int actionId, ITitanUnicastActionNewHandler handler) {
        if (handler == null) {
            Logger2.error("TitanUnicastActionProvider", "registerHandler handler null");
            return;
        }
        Logger2.info("TitanUnicastActionProvider", "registerHandler actionId:%d, handler:%s", Integer.valueOf(actionId), handler);
        // As in the older version, duplicate adds are kept and each one is called on every
        // dispatch.
        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(newHandlers, Integer.valueOf(actionId));
        if (tmpHandlers == null) {
            tmpHandlers = new CopyOnWriteArrayList();
            CopyOnWriteArrayList<ITitanUnicastActionNewHandler> existing = newHandlers.putIfAbsent(Integer.valueOf(actionId), tmpHandlers);
            if (existing != null) {
                tmpHandlers = existing;
            }
        }
        tmpHandlers.add(handler);
        SafeCollections.put(newHandlers, Integer.valueOf(actionId), tmpHandlers);
    }

    public static void unregisterHandler(int actionId, ITitanUnicastActionNewHandler handler) {
        Object loggedHandler;
        String tag = "TitanUnicastActionProvider";
        StringBuilder sb = new StringBuilder();
        sb.append("unregisterHandler actionId:%d, handler:%s");
        Object[] logArgs = new Object[2];
        logArgs[0] = Integer.valueOf(actionId);
        if (handler == null) {
            loggedHandler = "null";
        } else {
            loggedHandler = handler;
        }
        logArgs[1] = loggedHandler;
        Logger2.info(tag, sb.toString(), logArgs);
        // a null handler drops every handler registered for this action
        if (handler == null) {
            newHandlers.remove(Integer.valueOf(actionId));
            return;
        }
        // Without a handler this looks up the list and removes one matching occurrence, leaving an
        // empty list in place.
        CopyOnWriteArrayList<ITitanUnicastActionNewHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(newHandlers, Integer.valueOf(actionId));
        if (tmpHandlers == null) {
            Logger2.info("TitanUnicastActionProvider", "actionId:%d, tmpHandlers is null");
            return;
        }
        if (!tmpHandlers.contains(handler)) {
            Logger2.warn("TitanUnicastActionProvider", "unregisterHandler but handler not match, handler:%s, tmpHandlers.size:%d", handler, Integer.valueOf(SafeCollections.size(tmpHandlers)));
        } else {
            tmpHandlers.remove(handler);
        }
    }

    public static boolean dispatchMessage(int actionId, UnicastMessage msg) {
        // A null message or empty body is logged and returns false.
        if (msg != null && !TextUtils.isEmpty(msg.msgBody)) {
            Logger2.info("TitanUnicastActionProvider", "handlers handleMessage actionId:%d, unicast msg:%s", Integer.valueOf(actionId), msg);
            CopyOnWriteArrayList<ITitanUnicastActionNewHandler> tmpHandlers = (CopyOnWriteArrayList) SafeCollections.get(newHandlers, Integer.valueOf(actionId));
            boolean willHandle = false;
            if (tmpHandlers != null) {
                Iterator it = tmpHandlers.iterator();
                while (it.hasNext()) {
                    ITitanUnicastActionNewHandler handler = (ITitanUnicastActionNewHandler) it.next();
                    Logger2.info("TitanUnicastActionProvider", "new handlers handleMessage handler:%s", handler);
                    // Unlike dispatchBodyToAll, every newer handler gets the same msg instance, so
                    // changes made by one handler are seen by the ones after it.
                    handler.handleAction(msg);
                    willHandle = true;
                }
            }
            CopyOnWriteArrayList<ITitanUnicastActionHandler> tmpHandlers2 = (CopyOnWriteArrayList) SafeCollections.get(handlers, Integer.valueOf(actionId));
            if (tmpHandlers2 != null) {
                Iterator it2 = tmpHandlers2.iterator();
                while (it2.hasNext()) {
                    ITitanUnicastActionHandler handler2 = (ITitanUnicastActionHandler) it2.next();
                    Logger2.info("TitanUnicastActionProvider", "old handlers handleMessage handler:%s", handler2);
                    // Older handlers get only msgBody, so the other fields of the message do not
                    // reach them.
                    handler2.handleAction(msg.msgBody);
                    willHandle = true;
                }
            }
            if (!willHandle) {
                Logger2.error("TitanUnicastActionProvider", "actionId:%d, msg:%s has no handlers", Integer.valueOf(actionId), msg);
            }
            return willHandle;
        }
        Logger2.error("TitanUnicastActionProvider", "msg is empty, actionId:%d", Integer.valueOf(actionId));
        return false;
    }
}
