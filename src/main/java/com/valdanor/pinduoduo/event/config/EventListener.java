package com.valdanor.pinduoduo.event.config;

import android.app.Application;

import com.valdanor.pinduoduo.event.delegate.EventDelegateImpl;
import com.valdanor.pinduoduo.event.error.EventErrorListener;
import com.valdanor.pinduoduo.event.gate.EventSwitchService;
import com.valdanor.pinduoduo.event.log.EventLogDelegate;
import com.valdanor.pinduoduo.event.net.HttpCallbacks;
import com.valdanor.pinduoduo.event.store.EventStorage;

/**
 * What the host app hands to EventRegistry: its application and the classes that do the work.
 * Each class is created once through its no-argument constructor by the part that uses it.
 */
public class EventListener {

    public Application application;

    /** Common params, urls and configs (EventDelegateFacade). */
    public Class<? extends EventDelegateImpl> paramsProviderClass;

    public Class<? extends EventErrorListener> errorReporterClass;

    public Class<? extends EventLogDelegate> loggerClass;

    public Class<? extends HttpCallbacks> httpSenderClass;

    public Class<? extends EventStorage> storeClass;

    /** Which urls and processes may report (EventSwitch). */
    public Class<? extends EventSwitchService> permissionCheckerClass;

    /**
     * Creates an instance of one of the classes above, or returns null when the class is not set
     * or cannot be created.
     */
    public static <T> T newInstance(Class<? extends T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
