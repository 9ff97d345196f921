/*
 * Builds and submits tracking events. Callers get an EventBuilder, fill its params map, with "op"
 * and "sub_op" as the well-known keys, then call send. send wraps the map in an Event and passes
 * it, with an optional url, to EventCenter, where the background work happens. The many builder
 * aliases all route to the same few setters.
 */
package com.valdanor.pinduoduo.event;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.event.core.EventCenter;
import com.valdanor.pinduoduo.event.entity.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件上报跟踪
 */
public class EventTracker {

    public static EventTracker getInstance() {
        return TrackerHolder.instance;
    }

    private static class TrackerHolder {
        private static EventTracker instance = new EventTracker();
    }

    public static EventBuilder newBuilder() {
        return new EventBuilder();
    }

    public static EventBuilder create() {
        return newBuilder();
    }

    /**
     * Instance shortcuts: both start a new builder with "op" already set, so a later setOp
     * replaces it.
     */
    public EventBuilder impr() {
        return newBuilder().markImpression();
    }

    public EventBuilder click() {
        return newBuilder().markClick();
    }

    public Context getContext() {
        // Depends on EventRegistry having a listener, whose application field supplies the
        // Context.
        return EventRegistry.getListener().application;
    }

    public void track(Event event){
        // A null url lets EventCenter look up the url for the event itself.
        track(null, event);
    }

    public void track(String url, Event event) {
        EventCenter.getInstance().send(url, event);
    }

    public static class EventBuilder {
        /**
         * These defaults give a non-secure event, one that EventCenter stores locally before
         * queueing.
         */
        private boolean realtime = false;
        private boolean persistent = true;
        private Map<String, String> params;
        private Map<String, String> extras;
        private String url;

        public EventBuilder() {
            params = new HashMap<>(32);
        }

        public EventBuilder setOp(String op) {
            // Each op setter writes the same "op" key, so whichever runs last wins; for example,
            // markClick then setOp("pv") sends op=pv.
            SafeCollections.put(params, "op", op);
            return this;
        }

        public EventBuilder markClick(){
            SafeCollections.put(params, "op", "click");
            return this;
        }

        public EventBuilder markImpression(){
            SafeCollections.put(params, "op", "impr");
            return this;
        }

        public EventBuilder setSubOp(String subOp){
            SafeCollections.put(params, "sub_op", subOp);
            return this;
        }

        public EventBuilder setRealtime(boolean realtime) {
            this.realtime = realtime;
            return this;
        }

        public EventBuilder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public EventBuilder putParam(String key, String value) {
            // Empty or null keys are dropped silently; the value is passed on unchecked.
            if (!TextUtils.isEmpty(key)) {
                SafeCollections.put(params, key, value);
            }
            return this;
        }

        public EventBuilder putAllParams(Map<String, String> params) {
            if (params != null) {
                // Unlike putParam, this copies every entry, including empty keys, straight into
                // params, overwriting earlier values for the same key.
                this.params.putAll(params);
            }
            return this;
        }

        public EventBuilder setExtras(Map<String, String> extras) {
            // The same map reference is kept and later handed to the Event.
            this.extras = extras;
            return this;
        }

        public EventBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        // Other names of the members above, in the forms the screens call.

        public EventBuilder op(String op) {
            return setOp(op);
        }

        public EventBuilder event(String op) {
            return setOp(op);
        }

        public EventBuilder eventType(String op) {
            return setOp(op);
        }

        public EventBuilder setType(String op) {
            return setOp(op);
        }

        public EventBuilder setEventName(String op) {
            return setOp(op);
        }

        public EventBuilder setName(String subOp) {
            return setSubOp(subOp);
        }

        public EventBuilder click() {
            return markClick();
        }

        public EventBuilder impr() {
            return markImpression();
        }

        public EventBuilder pageEvent() {
            // "pv" and "event" are op values fixed here, and they overwrite any earlier op.
            return setOp("pv");
        }

        public EventBuilder otherEvent() {
            return setOp("event");
        }

        public EventBuilder append(String key, String value) {
            return putParam(key, value);
        }

        public EventBuilder put(String key, String value) {
            return putParam(key, value);
        }

        public EventBuilder addParam(String key, String value) {
            return putParam(key, value);
        }

        public EventBuilder appendAll(Map<String, String> params) {
            return putAllParams(params);
        }

        public EventBuilder params(Map<String, String> params) {
            return putAllParams(params);
        }

        public void track() {
            // track, report and send all do the same thing; each call creates a new Event from the
            // current params, so calling twice submits twice.
            send();
        }

        public void report() {
            send();
        }

        public void send() {
            // A realtime or non-persistent event is secure: it is queued but not saved locally.
            // Events built here come from native code, so they get the common params.
            Event event = new Event(params, realtime || !persistent, true, extras);
            // An empty url, not only a null one, falls through to the url-less path.
            if (!TextUtils.isEmpty(url)) {
                EventTracker.getInstance().track(url, event);
            } else {
                EventTracker.getInstance().track(event);
            }
        }
    }
}
