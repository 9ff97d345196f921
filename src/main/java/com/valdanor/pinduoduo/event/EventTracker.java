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

    public Context getContext() {
        // Needs a registered listener. With none, this throws NullPointerException.
        return EventRegistry.getListener().context;
    }

    public void track(Event event){
        // A null url makes EventCenter work out the url from the event itself.
        track(null, event);
    }

    public void track(String url, Event event) {
        // Returns at once. The event is handled later on the background executor.
        EventCenter.getInstance().send(url, event);
    }

    public static class EventBuilder {
        /**
         * By default an event is not realtime and is persistent.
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
            SafeCollections.put(params, "op", op);
            return this;
        }

        public EventBuilder markClick(){
            // This overwrites any op set earlier, and the last call wins. markImpression behaves
            // the same way.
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
            // Null or empty keys are dropped silently. Null values are still put.
            if (!TextUtils.isEmpty(key)) {
                SafeCollections.put(params, key, value);
            }
            return this;
        }

        public EventBuilder putAllParams(Map<String, String> params) {
            if (params != null) {
                // Unlike putParam, no key check is made here, and existing keys are overwritten.
                this.params.putAll(params);
            }
            return this;
        }

        public EventBuilder setExtras(Map<String, String> extras) {
            // The map is kept by reference, not copied.
            this.extras = extras;
            return this;
        }

        public EventBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public void send() {
            Event event = new Event(params, realtime, persistent, extras);
            // An empty url is sent as null, so the url is worked out from the event.
            if (!TextUtils.isEmpty(url)) {
                EventTracker.getInstance().track(url, event);
            } else {
                EventTracker.getInstance().track(event);
            }
        }
    }
}
