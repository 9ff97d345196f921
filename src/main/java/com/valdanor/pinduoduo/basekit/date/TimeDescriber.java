package com.valdanor.pinduoduo.basekit.date;

/**
 * Describes the time passed from startTime to currentTime (milliseconds) as text.
 */
public interface TimeDescriber {
    String describe(long startTime, long currentTime);
}
