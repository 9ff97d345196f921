/*
 * Static gate over an EventSwitchService that answers whether events are enabled overall, per
 * domain and per process. The service is created once, from the listener's permissionCheckerClass
 * if that class can be instantiated. Otherwise it is a proxy whose every method returns false.
 */
package com.valdanor.pinduoduo.event.gate;

import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.proxy.ProxyFactory;

public class EventSwitch {

    private static volatile EventSwitchService delegate;

    public static boolean isEnabledFor(String domain){
        return getDelegate().isEnabledFor(domain);
    }

    public static boolean isEnabled(){
        return getDelegate().isEnabled();
    }

    public static boolean isAllowed(String processName){
        return getDelegate().isAllowed(processName);
    }

    public static boolean isDefaultEnabled() {
        return getDelegate().isDefaultEnabled();
    }

    private static EventSwitchService getDelegate() {
        // Reads the volatile field once, so the fast path costs a single volatile read.
        EventSwitchService temp = delegate;
        if (temp != null) {
            return temp;
        }
        synchronized (EventSwitch.class) {
            if (delegate == null) {
                // This needs EventRegistry's listener to exist; a class that fails to instantiate
                // only prints a stack trace before the fallback is used.
                Class<? extends EventSwitchService> clazz = EventRegistry.getListener().permissionCheckerClass;
                if (null != clazz) {
                    try {
                        delegate = clazz.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (null == delegate) {
                    delegate = ProxyFactory.createDefaultProxy(EventSwitchService.class);
                }
            }
        }
        return delegate;
    }
}
