package com.valdanor.pinduoduo.event;

/**
 * Another name for EventTracker: EventReporter.newBuilder() gives the same builder.
 */
public class EventReporter extends EventTracker {
}
