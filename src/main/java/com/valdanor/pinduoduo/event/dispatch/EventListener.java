package com.valdanor.pinduoduo.event.dispatch;

import com.valdanor.pinduoduo.event.entity.Event;

/**
 * Watches the events this process dispatches (EventStorage.getInstance().addListener).
 */
public interface EventListener {
    void onEvent(Event event);
}
