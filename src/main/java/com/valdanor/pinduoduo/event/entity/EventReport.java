/*
 * Holds one event ready to report: log id, target url, priority, serialized event string, time and
 * importance, all set once in the constructor with no setters. Identity rests on the log id alone.
 * Among the shown members, url and priority are exposed only through toString.
 */
package com.valdanor.pinduoduo.event.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

public class EventReport implements EventReportable {
    private String logId;
    private String url;
    private int priority;
    private String eventString;
    private long time;
    private int importance;

    public EventReport(String logId, String url, int priority, String eventString, long time, int importance) {
        this.logId = logId;
        this.url = url;
        this.priority = priority;
        this.eventString = eventString;
        this.time = time;
        this.importance = importance;
    }

    @Override
    public String getLogId() {
        return logId;
    }

    @Override
    public String getEventString() {
        return eventString;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public boolean equals(Object o) {
        // Two distinct reports are equal only when they share the concrete class and both have
        // non-empty, matching log ids. A report with a null or empty log id equals only itself,
        // though its hash code can still match another report's.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventReport event = (EventReport) o;
        return !TextUtils.isEmpty(logId) && !TextUtils.isEmpty(event.logId) &&
                SafeCollections.equals(logId, event.logId);
    }

    @Override
    public int hashCode() {
        return SafeCollections.hashCode(logId);
    }

    @Override
    public String toString() {
        return "EventReport{" +
                "logId='" + logId + '\'' +
                ", url='" + url + '\'' +
                ", priority=" + priority +
                ", eventString='" + eventString + '\'' +
                ", time=" + time +
                ", importance=" + importance +
                '}';
    }
}
