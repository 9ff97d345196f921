package com.valdanor.pinduoduo.traffic.monitor.entity;

/**
 * What the traffic of a TrafficInfo record was spent on.
 */
public class Event {
    public String eventInfo;
}
