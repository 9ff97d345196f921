package com.valdanor.pinduoduo.event.net;

/**
 * The sender of event uploads (the listener's httpSenderClass).
 */
public interface HttpCallbacks {

    /** Sends the request and calls back exactly once, on success or failure. */
    void sendRequest(EventRequest request, Callback2 callback);

    interface Callback2 {
        void onResponse(EventResponse response);
    }
}
