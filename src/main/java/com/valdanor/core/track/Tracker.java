package com.valdanor.core.track;

/**
 * Another name for the reporting facade.
 */
public class Tracker extends EventTracker {
    private Tracker() {
    }
}
