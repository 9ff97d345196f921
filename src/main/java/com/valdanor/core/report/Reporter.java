package com.valdanor.core.report;

/**
 * Another name for the reporting facade.
 */
public class Reporter extends com.valdanor.core.track.EventTracker {
    private Reporter() {
    }
}
