package com.valdanor.pinduoduo.event.error;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.EventListener;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.util.Map;

/**
 * Hands pipeline errors to the registered errorReporterClass. Codes: 101 no url for the event,
 * 102 empty event, 126 value already encoded.
 */
public class EventErrorReporter {

    private static volatile EventErrorListener delegate;

    public static void report(int errorCode, Map<String, String> data) {
        EventLogger.warn("Event.Error", "error %d data %s", errorCode, data);
        EventErrorListener listener = getDelegate();
        if (listener != null) {
            listener.onError(errorCode, data);
        }
    }

    private static EventErrorListener getDelegate() {
        if (delegate == null) {
            synchronized (EventErrorReporter.class) {
                EventListener config = EventRegistry.getListener();
                if (delegate == null && config != null) {
                    delegate = EventListener.newInstance(config.errorReporterClass);
                }
            }
        }
        return delegate;
    }
}
