package com.valdanor.basiccomponent.titan.util;

import android.text.TextUtils;

import java.net.URI;
import java.util.List;

/**
 * URL helpers for matching API paths against configured lists.
 */
public class UrlUtils {
    /**
     * The host of the URL, or "" when it has none or does not parse.
     */
    public static String getHostFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String host = new URI(url).getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The path of the URL without query, or "" when it has none or does not parse.
     */
    public static String getPathFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String path = new URI(url).getPath();
            return path != null ? path : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the path equals an entry of the list, or starts with an entry that ends in "*"
     * (without the "*").
     */
    public static boolean isApiMatch(String path, List<String> apis) {
        if (TextUtils.isEmpty(path) || apis == null) {
            return false;
        }
        for (String api : apis) {
            if (TextUtils.isEmpty(api)) {
                continue;
            }
            if (api.endsWith("*")) {
                if (path.startsWith(api.substring(0, api.length() - 1))) {
                    return true;
                }
            } else if (path.equals(api)) {
                return true;
            }
        }
        return false;
    }
}
