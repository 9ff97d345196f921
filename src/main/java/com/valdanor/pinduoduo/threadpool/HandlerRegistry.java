/*
 * Builds Android handlers for a ThreadBiz and caches one main-looper handler and one shared worker
 * handler per ThreadBiz in static concurrent maps. Worker-side handlers run on a single background
 * looper owned by LooperHolder, which starts its HandlerThread the first time that looper is read.
 * The createHandler overloads build a new handler on each call and do not register it in any map.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.SafeMap;

import java.util.concurrent.ConcurrentHashMap;

class HandlerRegistry implements HandlerFactory {
    /**
     * Keyed by ThreadBiz; filled only by createShareHandler, at most one registered entry per key.
     */
    final static ConcurrentHashMap<ThreadBiz, PddHandler> workerHandlers = new ConcurrentHashMap<>();
    final static ConcurrentHashMap<ThreadBiz, PddHandler> mainHandlers = new ConcurrentHashMap<>();
    final static ConcurrentHashMap<ThreadBiz, Handler> workerHandlerObjects = new ConcurrentHashMap<>();
    final static ConcurrentHashMap<ThreadBiz, Handler> mainHandlerObjects = new ConcurrentHashMap<>();

    @Override
    public PddHandler createHandler(ThreadBiz biz, android.os.Looper looper, android.os.Handler.Callback callback, boolean dispatchAsFront, PddHandler.HandlerOverride handlerOverride) {
        return new PddHandler(biz, looper, callback, dispatchAsFront, handlerOverride);
    }

    @Override
    public PddHandler createHandler(ThreadBiz biz, android.os.Handler.Callback callback, boolean dispatchAsFront, PddHandler.HandlerOverride handlerOverride) {
        // Reading LooperHolder.looper here can be the first access, which starts the shared thread
        // and waits for its looper.
        return new PddHandler(biz, LooperHolder.looper, callback, dispatchAsFront, handlerOverride);
    }

    @Override
    public android.os.Handler createHandler(ThreadBiz threadBiz, android.os.Looper looper, String name, android.os.Handler.Callback callback, boolean dispatchAsFront, PddHandler.HandlerOverride handlerOverride) {
        return new PddHandler.OverrideHandler(looper, callback, dispatchAsFront, handlerOverride);
    }

    @Override
    public android.os.Handler createHandler(ThreadBiz threadBiz, String name, android.os.Handler.Callback callback, boolean dispatchAsFront, PddHandler.HandlerOverride handlerOverride) {
        return new PddHandler.OverrideHandler(LooperHolder.looper, callback, dispatchAsFront, handlerOverride);
    }

    @Override
    public PddHandler createMainHandler(ThreadBiz threadBiz) {
        ConcurrentHashMap<ThreadBiz, PddHandler> registry = mainHandlers;
        PddHandler handler = SafeMap.get(registry, threadBiz);
        if (handler == null) {
            // Two threads can both see null and build a handler; putIfAbsent keeps the first one,
            // and the re-read makes both callers return that same instance while the extra one is
            // dropped.
            registry.putIfAbsent(threadBiz, new PddHandler(threadBiz, Looper.getMainLooper()));
            handler = SafeMap.get(registry, threadBiz);
        }
        return handler;
    }

    @Override
    public PddHandler createShareHandler(ThreadBiz threadBiz) {
        ConcurrentHashMap<ThreadBiz, PddHandler> registry = workerHandlers;
        PddHandler handler = SafeMap.get(registry, threadBiz);
        if (handler == null) {
            // Same get, putIfAbsent, re-get pattern as createMainHandler, but on the shared
            // background looper.
            registry.putIfAbsent(threadBiz, new PddHandler(threadBiz, LooperHolder.looper));
            handler = SafeMap.get(registry, threadBiz);
        }
        return handler;
    }



    // Shared looper backed by a reserved handler thread
    static class LooperHolder {

        static class HandlerThreadHolder {
            /**
             * The thread name is the Reserved biz's short name followed by "#HT".
             */
            final HandlerThread thread = new HandlerThread(ThreadBiz.Reserved.getShortName() + "#HT");

            {
                // Starting the thread in the instance initializer ensures getLooper below does not
                // wait on a thread that never runs.
                thread.start();
            }

        }

        /**
         * HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
         * first reader of this field may wait briefly.
         */
        static final android.os.Looper looper = new HandlerThreadHolder().thread.getLooper();
    }

}
