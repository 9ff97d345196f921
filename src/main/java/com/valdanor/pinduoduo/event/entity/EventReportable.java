/*
 * Read-only view of a stored report: log id, payload, time and importance.
 */
package com.valdanor.pinduoduo.event.entity;

public interface EventReportable {
    String getLogId();

    String getEventString();

    long getTime();

    int getImportance();
}
