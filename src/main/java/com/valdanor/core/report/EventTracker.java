package com.valdanor.core.report;

/**
 * The reporting facade under the report package.
 */
public class EventTracker extends com.valdanor.core.track.EventTracker {
    private EventTracker() {
    }
}
