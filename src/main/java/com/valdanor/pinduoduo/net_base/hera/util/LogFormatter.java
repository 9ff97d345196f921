package com.valdanor.pinduoduo.net_base.hera.util;

import java.util.Locale;
import java.util.Map;

/**
 * Formats request headers and tokens for logs with credentials masked.
 */
public class LogFormatter {

    public static String format(String token) {
        return AccessTokenMasker.mask(token);
    }

    public static String format(Map<String, String> headers) {
        if (headers == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append('=').append(isSensitive(key) ? AccessTokenMasker.mask(value) : value);
        }
        return sb.append('}').toString();
    }

    private static boolean isSensitive(String key) {
        if (key == null) {
            return false;
        }
        String lower = key.toLowerCase(Locale.US);
        return lower.contains("token") || lower.contains("cookie") || lower.contains("authorization");
    }
}
