/*
 * Event storage listener that forwards each event's data and extras to every listener in
 * TrackListenerRegistry.
 */
package com.melvetor.android.common.stat;

import com.valdanor.pinduoduo.event.dispatch.EventListener;
import com.valdanor.pinduoduo.event.entity.Event;

public class EventBridge implements EventListener {

    @Override
    public void onEvent(Event event) {
        TrackListenerRegistry.notifyEventTrackDataChange(event.getEventData(), event.getExtras());
    }
}
