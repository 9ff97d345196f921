/*
 * Holds the process-wide EventListener in a lazily created singleton. The holder class loads on
 * the first setListener or getListener, and its constructor may then build a listener from
 * listenerClass's factory. A later setListener replaces that listener.
 */
package com.valdanor.pinduoduo.event;

import com.valdanor.pinduoduo.event.config.EventListener;

/**
 * 事件上报注册中心
 */
public class EventRegistry {

    private static Class<? extends EventListenerFactory> listenerClass;

    private EventListener listener;

    static {
        init();
    }

    public static void setListener(EventListener listener) {
        RegistryHolder.instance.listener = listener;
    }

    public static EventListener getListener() {
        return RegistryHolder.instance.listener;
    }

    EventRegistry() {
        if (null != listenerClass) {
            try {
                // Any failure while instantiating the factory or calling create is swallowed,
                // leaving listener null until setListener is called.
                listener = listenerClass.newInstance().create();
            } catch (Exception ignore) {
            }
        }
        setup();
    }

    private static void init() {
    }

    private void setup() {
    }

    private static class RegistryHolder {
        private static final EventRegistry instance = new EventRegistry();
    }
}
