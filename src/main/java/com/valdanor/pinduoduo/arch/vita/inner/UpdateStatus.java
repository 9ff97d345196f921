/*
 * Tracks which component keys are being updated and holds one-shot listeners waiting for those
 * updates to end; every method synchronizes on the instance. startUpdate adds a key. clear empties
 * the set, calls every queued listener for all keys, then drops them, so each registration fires
 * at most once.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateStatus {

    private final Set<String> updatingComps = new HashSet<>();
    private final Map<String, List<Listener>> listenersByComp = new HashMap<>();

    /**
     * Returns a copy, so callers can iterate it without holding this object's lock.
     */
    public synchronized Set<String> getUpdatingComps() {
        return new HashSet<>(updatingComps);
    }

    public synchronized boolean isUpdating() {
        return updatingComps.size() > 0;
    }

    public synchronized boolean isUpdating(String componentKey) {
        return updatingComps.contains(componentKey);
    }

    /**
     * The check and the registration happen under one lock, so a listener is queued only if the
     * key is updating at that moment. Registering the same listener twice queues it twice, and it
     * then fires twice.
     */
    public synchronized boolean ifUpdatingThenListen(String componentKey, Listener listener) {
        if (isUpdating(componentKey)) {
            List<Listener> listeners = SafeCollections.get(listenersByComp, componentKey);
            if (listeners == null) {
                listeners = new ArrayList<>();
                SafeCollections.put(listenersByComp, componentKey, listeners);
            }
            listeners.add(listener);
            return true;
        }

        return false;
    }

    synchronized void startUpdate(String componentKey) {
        updatingComps.add(componentKey);
    }

    /**
     * Listeners run while this object's lock is held, so a listener that calls back into it from
     * another thread blocks until clear returns.
     */
    synchronized void clear() {
        updatingComps.clear();
        for (Map.Entry<String, List<Listener>> entry : listenersByComp.entrySet()) {
            Iterator iterator = SafeCollections.iterator(entry.getValue());
            while (iterator.hasNext()) {
                ((Listener) iterator.next()).onUpdateFinish();
            }
        }
        listenersByComp.clear();
    }

    public interface Listener {
        void onUpdateFinish();
    }
}
