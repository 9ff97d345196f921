/*
 * Holds the data shared by all report kinds: type, id, four field maps, three flags and a creation
 * time taken at construction. The constructor copies each non-empty input map into its own
 * HashMap, so null or empty inputs leave an empty map, never null. A throwable during copying is
 * logged, and the maps copied before it keep their contents. withoutNullValues turns a builder's
 * one-value-per-key map into the list-valued form used by the long and float maps. Status code,
 * server IP, protocol and timeout stay settable after construction.
 */
package com.valdanor.core.report.params;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.core.log.Logger;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseReportParams {
    private final ReportType type;
    private final Map<String, String> tags;
    private final Map<String, String> extras;
    private final Map<String, List<Long>> longFields;
    private final Map<String, List<Float>> floatFields;

    private final String id;
    private final long createTime;
    private final boolean sampled;
    private final boolean debug;
    private final boolean urgent;

    private String sourceId;
    private String targetId;
    private Context context;
    private int statusCode;
    private String serverIp;
    private String protocol;
    /**
     * Defaults to 10000 until setTimeoutMs runs. CustomReportParams always sets it from its own
     * builder, which uses the same default.
     */
    private int timeoutMs = 10000;

    public BaseReportParams(@NonNull ReportType type, @NonNull String id,
                            @Nullable Map<String, String> tags,
                            @Nullable Map<String, String> extras,
                            @Nullable Map<String, List<Long>> longFields,
                            @Nullable Map<String, List<Float>> floatFields,
                            boolean sampled, boolean debug, boolean urgent) {
        this.type = type;
        this.id = id;
        this.sampled = sampled;
        this.debug = debug;
        this.urgent = urgent;
        // Read once here, so the value is the moment the params object was built.
        this.createTime = System.currentTimeMillis();
        this.tags = new HashMap<>();
        this.extras = new HashMap<>();
        this.longFields = new HashMap<>();
        this.floatFields = new HashMap<>();
        // Copies run in the order tags, extras, long, float; if one of them throws, every map
        // after it stays empty.
        try {
            if (!isNullOrEmpty(tags)) {
                this.tags.putAll(tags);
            }
            if (!isNullOrEmpty(extras)) {
                this.extras.putAll(extras);
            }
            if (!isNullOrEmpty(longFields)) {
                this.longFields.putAll(longFields);
            }
            if (!isNullOrEmpty(floatFields)) {
                this.floatFields.putAll(floatFields);
            }
        } catch (Throwable throwable) {
            Logger.d("PddReport.BaseReportParams", "build BaseReportParams throw:%s, id:%s",
                    throwable.toString(), id);
        }
    }

    /**
     * Package-private, so only code in this package can attach a context.
     */
    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the internal map itself, not a copy, so a caller that edits it changes this report's
     * tags; the other map getters behave the same way.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, List<Long>> getLongFields() {
        return longFields;
    }

    public Map<String, List<Float>> getFloatFields() {
        return floatFields;
    }

    public ReportType getType() {
        return type;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public boolean isSampled() {
        return sampled;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    static <K, V> boolean isNullOrEmpty(Map<K, V> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Example: {rspT=120, x=null} becomes {rspT=[120]}, and the x entry is logged and skipped.
     * Null or empty input returns null, which the constructor treats as an empty map. Each value
     * is wrapped in Collections.singletonList, which cannot be modified.
     */
    static <K, V> Map<K, List<V>> withoutNullValues(@Nullable Map<K, V> rawPairs) {
        if (isNullOrEmpty(rawPairs)) {
            return null;
        }
        HashMap<K, List<V>> map = new HashMap<>();
        for (Map.Entry<K, V> entry : rawPairs.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                SafeCollections.put(map, entry.getKey(), Collections.singletonList(entry.getValue()));
            } else {
                Logger.log("PddReport.BaseReportParams", "removeNullValuePair, key:%s, value:%s",
                        entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the id and the four maps; type, flags, creation time and network fields are
        // left out.
        return "BaseReportParams{" +
                "idRawValue='" + id + '\'' +
                ", tagsMap=" + tags +
                ", extrasMap=" + extras +
                ", longFields=" + longFields +
                ", floatFields=" + floatFields +
                '}';
    }
}
