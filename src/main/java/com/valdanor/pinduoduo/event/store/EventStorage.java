package com.valdanor.pinduoduo.event.store;

import android.util.Pair;

import com.valdanor.pinduoduo.event.dispatch.EventListener;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.entity.EventReportable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local storage of events. Implementations (the listener's storeClass) keep the encoded logs
 * that wait for upload, by domain (biz) and priority; EventDatabase calls them. getInstance()
 * gives the process's event store, which takes each dispatched event and hands it to the
 * listeners that watch events.
 */
public interface EventStorage {

    void save(EventReportable reportable);

    /** Deletes the logs with these ids. */
    void deleteAll(List<String> logIds);

    /**
     * Up to size logs of one domain and priority, skipping the first before ones (those already
     * in memory).
     */
    List<EventReportable> query(String biz, int size, int before, int priority);

    int count();

    void deleteExpired(int hours);

    /** The domain and priority pairs that have stored logs. */
    Set<Pair<String, Integer>> listBizPriorities();

    /** Deletes every log of one domain. */
    void delete(String biz);

    static Dispatcher getInstance() {
        return Dispatcher.INSTANCE;
    }

    final class Dispatcher {
        private static final Dispatcher INSTANCE = new Dispatcher();

        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

        private Dispatcher() {
        }

        public void addListener(EventListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public void save(Event event) {
            for (EventListener listener : listeners) {
                listener.onEvent(event);
            }
        }
    }
}
