package com.valdanor.pinduoduo.event.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.event.encode.EncodeUtil;
import com.valdanor.pinduoduo.event.entity.EventReportable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Encodes events for upload: one event is a query string, a batch is one event per line.
 */
public class EventPayloadBuilder {

    public static String build(Map<String, String> eventData) {
        return buildQuery(eventData);
    }

    /**
     * "k1=v1&k2=v2", values url-encoded; entries with an empty key or a null value are left out.
     */
    public static String buildQuery(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(EncodeUtil.encode(entry.getKey())).append('=').append(EncodeUtil.encode(entry.getValue()));
        }
        return sb.toString();
    }

    public static String buildPayload(List<EventReportable> logs) {
        if (logs == null || logs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (EventReportable log : logs) {
            String content = log.getEventString();
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(content);
        }
        return sb.toString();
    }

    public static List<String> collectLogIds(List<EventReportable> logs) {
        List<String> ids = new ArrayList<>();
        if (logs != null) {
            for (EventReportable log : logs) {
                ids.add(log.getLogId());
            }
        }
        return ids;
    }

    public static String formatLogIds(List<String> logIds) {
        return logIds == null ? "[]" : "[" + TextUtils.join(",", logIds) + "]";
    }
}
