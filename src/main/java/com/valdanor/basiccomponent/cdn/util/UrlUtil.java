package com.valdanor.basiccomponent.cdn.util;

import android.text.TextUtils;

import java.net.URI;

public class UrlUtil {

    /**
     * Host of the url, "" when it has none or cannot be parsed.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String host = URI.create(url.trim()).getHost();
            return host != null ? host : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDomain(String url) {
        return getHost(url);
    }

    public static String toHttp(String url) {
        if (url != null && url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        }
        return url;
    }

    /**
     * The url without its query and fragment.
     */
    public static String removeQuery(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    public static String getShortUrl(String url) {
        return removeQuery(url);
    }
}
