/*
 * Mutable per-request settings for a CDN fetch: retry and timeout counts, cache and staleness
 * flags, an opaque tag and load id, two header maps and metrics hooks. Header puts skip a null key
 * or value with a debug log. The header getters hand out the live maps, so callers reading them
 * also see later puts.
 */
package com.valdanor.basiccomponent.cdn.fetch;

import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public final class CdnRequestOptions {
    public int retryCount = 0;
    public int asyncTimeout = 3;
    public int parallelRequestCount = 3;
    public boolean allowStale = false;
    public boolean verbose = false;
    public boolean cacheEnabled = true;
    public long loadId;
    public Object tag;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why both put methods check for null
     * before storing.
     */
    private final Map<String, String> customHeaders = new ConcurrentHashMap<>();
    private final Map<String, String> commonHeaders = new ConcurrentHashMap<>();
    private CdnRequestMetrics monitor;
    /**
     * Kept apart from the single hook set by setMonitor; neither one affects the other.
     */
    private List<CdnRequestMetrics> monitors;

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public void setMonitor(CdnRequestMetrics monitor) {
        this.monitor = monitor;
    }

    public void putCommonHeader(String key, String value) {
        if (key == null || value == null) {
            Logger.d("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
            return;
        }
        SafeCollections.put(commonHeaders, key, value);
    }

    public Map<String, String> getCommonHeaders() {
        return commonHeaders;
    }

    public void putCustomHeader(String key, String value) {
        if (key == null || value == null) {
            Logger.d("Cdn.Options", "key or value may be null, key:" + key + ", value:" + value);
            return;
        }
        SafeCollections.put(customHeaders, key, value);
    }

    public CdnRequestMetrics getMonitor() {
        return monitor;
    }

    public void addMonitor(CdnRequestMetrics monitor) {
        if (monitor == null)
            return;
        // Created on the first add, so getMonitors returns null until a monitor has been added;
        // the copy-on-write list lets readers iterate while others add.
        if (this.monitors == null) {
            this.monitors = new CopyOnWriteArrayList<>();
        }
        this.monitors.add(monitor);
    }

    public List<CdnRequestMetrics> getMonitors() {
        return monitors;
    }

    public void addCommonHeaders(Map<String, String> headers) {
        // A null or empty map is logged and ignored, leaving the existing common headers
        // unchanged.
        if (headers == null || SafeCollections.size(headers) == 0) {
            Logger.d("Cdn.Options", "headers or headers.size() may be null");
            return;
        }
        // Copies every entry through putCommonHeader, which drops a null key or value.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            putCommonHeader(entry.getKey(), entry.getValue());
        }
    }

}
