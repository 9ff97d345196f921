/*
 * Keeps a static list of ResultCallback listeners and hands each tracked event's data and local
 * extras to them in registration order.
 */
package com.melvetor.android.common.stat;

import com.melvetor.android.common.callback2.ResultCallback;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackListenerRegistry {

    /**
     * Copy-on-write, so notification can iterate while another thread registers; nothing removes
     * entries, and a listener registered twice is called twice.
     */
    private static CopyOnWriteArrayList<ResultCallback> trackDataListeners = new CopyOnWriteArrayList<>();

    /**
     * Interface to register listener for event tracking
     * @param listener - the listener needs to be registered
     */
    public static void registerListener(ResultCallback listener) {
        // Null listeners are rejected with an error log.
        if (listener == null) {
            Logger.error("PDDEventTracker", "registerListener null.");
            return;
        }
        Logger.info("PDDEventTracker", "registerListener listener:%s, trackDataListeners size:%d", listener, SafeCollections.size(trackDataListeners));
        trackDataListeners.add(listener);
    }

    /**
     * Passes tracked event data to all registered listeners.
     */
    public static void notifyEventTrackDataChange(Map<String, String> eventTrackData,
                Map<String, String> localExtra) {
        // Null data is logged and dropped, while a null localExtra is passed on as is.
        if (eventTrackData == null) {
            Logger.warn("PDDEventTracker", "notifyEventTrackDataChange null.");
            return;
        }
        for (ResultCallback listener: trackDataListeners) {
            listener.onResult(eventTrackData, localExtra);
        }
    }
}
