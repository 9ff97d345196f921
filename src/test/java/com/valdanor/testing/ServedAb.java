package com.valdanor.testing;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The A/B flags and experiment values a test's server hands out on the remote-config endpoints
 * (/api/app/v2/abtest on the A/B host, /api/app/v2/experiment on the API host). Each reply has a
 * new version, so the app stores it.
 */
public final class ServedAb {
    public final Map<String, Boolean> ab = new ConcurrentHashMap<>();
    public final Map<String, String> exp = new ConcurrentHashMap<>();
    private final AtomicInteger version = new AtomicInteger(1000);

    /** The reply for the path, or null when it is neither endpoint. */
    public String reply(String path) {
        StringBuilder items = new StringBuilder();
        int ver = version.incrementAndGet();
        if (path.equals("/api/app/v2/abtest")) {
            for (Map.Entry<String, Boolean> e : ab.entrySet()) {
                items.append(items.length() == 0 ? "" : ",").append("{\"k\":\"").append(e.getKey())
                        .append("\",\"v\":").append(e.getValue()).append(",\"t\":1}");
            }
            return "{\"ab_ver\":" + ver + ",\"type\":0,\"digest\":\"ab" + ver + "\",\"items\":[" + items + "]}";
        } else if (path.equals("/api/app/v2/experiment")) {
            for (Map.Entry<String, String> e : exp.entrySet()) {
                items.append(items.length() == 0 ? "" : ",").append("\"").append(e.getKey()).append("\":{\"k\":\"")
                        .append(e.getKey()).append("\",\"v\":").append(JSONObject.quote(e.getValue()))
                        .append(",\"t\":\"tag1\"}");
            }
            return "{\"exp_ver\":" + ver + ",\"digest\":\"exp" + ver + "\",\"ks\":{" + items + "}}";
        }
        return null;
    }
}
