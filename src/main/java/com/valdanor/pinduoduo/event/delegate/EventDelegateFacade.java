/*
 * Static entry point that forwards every event-reporting query and callback to one lazily created
 * EventDelegateImpl. The implementation class is the paramsProviderClass of the listener held by
 * EventRegistry, and it is instantiated reflectively on the first call to any method. Each public
 * method passes straight through, so its behaviour, defaults included, is the delegate's.
 */
package com.valdanor.pinduoduo.event.delegate;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.filter.Filter;

import java.util.Map;

public class EventDelegateFacade {

    /**
     * Volatile so that a thread taking the unsynchronized fast path in getDelegate sees a fully
     * built delegate once another thread has stored it.
     */
    private static volatile EventDelegateImpl instance;

    public static Map<String, String> getCommonParams(String domain, Event event) {
        return getDelegate().getCommonParamsWithEvent(domain, event);

    }

    public static int getPriority(String domain, Event event) {
        return getDelegate().getPriorityWithEvent(domain, event);
    }

    public static String getUrl(Event event) {
        return getDelegate().getUrlWithEvent(event);
    }

    public static String getRewriteUrl(String url, Event event) {
        return getDelegate().getRewriteUrl(url, event);
    }

    public static Map<String, String> getSignature(String domain, String url, String data) {
        return getDelegate().getSignatureWithEvent(domain, url, data);
    }

    public static EventGeneralConfig getGeneralConfig() {
        return getDelegate().getGeneralConfig();
    }

    public static EventDomainConfig getDomainConfig(String domain) {
        return getDelegate().getDomainConfig(domain);

    }

    public static Filter.FilterConf getDomainFilterConf(String domain) {
        return getDelegate().getDomainFilterConf(domain);
    }

    public static void willPublishEvent(String domain, int priority, Event event) {
        getDelegate().willPublishEvent(domain, priority, event);
    }

    public static int getImportanceOfEvent(Event event) {
        return getDelegate().getImportanceOfEvent(event);
    }

    public static void prepareEnvironment() {
        getDelegate().prepareEnvironment();
    }

    /**
     * Uses double-checked lazy creation: the outer null check keeps later calls lock-free, and the
     * inner re-check stops two racing threads from building two instances. If the registered class
     * is null, or newInstance or the cast throws, instance stays null and null is returned; the
     * next call then tries again.
     */
    private static EventDelegateImpl getDelegate() {
        if (instance != null) {
            return instance;
        }
        synchronized (EventDelegateFacade.class) {
            if (instance == null) {
                Class listener = EventRegistry.getListener().paramsProviderClass;
                if (listener != null) {
                    try {
                        instance = (EventDelegateImpl) listener.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

}
