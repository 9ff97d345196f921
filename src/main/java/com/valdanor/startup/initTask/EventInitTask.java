/*
 * Registers the event module's configuration at startup: init builds an EventListener and passes
 * it to EventRegistry.setListener. The listener carries the application plus class references, not
 * instances, for the params provider, error reporter, logger, HTTP sender, store and permission
 * checker. The store class given is NoOpEventStore.
 */
package com.valdanor.startup.initTask;

import android.app.Application;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.event.EventErrorReporter;
import com.valdanor.foundation.basekit.event.EventHttpSender;
import com.valdanor.foundation.basekit.event.EventLogger;
import com.valdanor.foundation.basekit.event.EventParamsProvider;
import com.valdanor.foundation.basekit.event.EventPermissionChecker;
import com.valdanor.foundation.basekit.event.NoOpEventStore;
import com.valdanor.pinduoduo.event.EventRegistry;
import com.valdanor.pinduoduo.event.config.EventListener;

public class EventInitTask implements InitTask {
    private static final String logTag = "k";

    @Override
    public void init(Application application) {
        // The tag and the name in the message are the same field, so this logs initializing k
        // under tag k.
        PLog.i(logTag, "initializing " + logTag);
        EventListener eventConfig = buildEventConfig(application);
        EventRegistry.setListener(eventConfig);
    }

    private EventListener buildEventConfig(Application application) {
        EventListener listener = new EventListener();
        listener.application = application;
        listener.paramsProviderClass = EventParamsProvider.class;
        listener.errorReporterClass = EventErrorReporter.class;
        listener.loggerClass = EventLogger.class;
        listener.httpSenderClass = EventHttpSender.class;
        listener.storeClass = NoOpEventStore.class;
        listener.permissionCheckerClass = EventPermissionChecker.class;

        return listener;
    }
}
