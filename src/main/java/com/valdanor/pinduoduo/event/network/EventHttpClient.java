package com.valdanor.pinduoduo.event.network;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.EventListener;
import com.valdanor.pinduoduo.event.executor.EventExecutor;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.net.EventRequest;
import com.valdanor.pinduoduo.event.net.HttpCallbacks;

/**
 * Hands uploads to the registered httpSenderClass. The answer is posted back to the report
 * thread, which owns the reporter queues. With no sender the upload fails at once.
 */
public class EventHttpClient {

    private static volatile HttpCallbacks sender;

    public static void send(EventRequest request, HttpCallbacks.Callback2 callback) {
        HttpCallbacks httpSender = getSender();
        if (httpSender == null) {
            EventLogger.warn("Event.HttpClient", "no sender for %s", request);
            callback.onResponse(null);
            return;
        }
        httpSender.sendRequest(request, response -> EventExecutor.getReportHandler()
                .post("Event.response", () -> callback.onResponse(response)));
    }

    private static HttpCallbacks getSender() {
        if (sender == null) {
            synchronized (EventHttpClient.class) {
                EventListener config = EventRegistry.getListener();
                if (sender == null && config != null) {
                    sender = EventListener.newInstance(config.httpSenderClass);
                }
            }
        }
        return sender;
    }
}
