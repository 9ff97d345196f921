package com.valdanor.pinduoduo.event;

import com.valdanor.pinduoduo.event.config.EventListener;

/**
 * Builds the listener when EventRegistry is created, before any setListener call.
 */
public interface EventListenerFactory {
    EventListener create();
}
