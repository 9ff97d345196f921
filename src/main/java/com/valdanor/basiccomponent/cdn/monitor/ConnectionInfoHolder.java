package com.valdanor.basiccomponent.cdn.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The description of the connection that served each url, kept for the failure reports.
 */
public class ConnectionInfoHolder {
    public static final Map<String, String> connectionInfoMap = new ConcurrentHashMap<>();
}
