package com.valdanor.pinduoduo.net_base.hera.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/**
 * URL helpers for logging and reporting. They never throw and return "" for what they cannot
 * parse.
 */
public class UrlUtils2 {

    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getHostFromUrl(String url) {
        return getHost(url);
    }

    public static String getScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String scheme = Uri.parse(url).getScheme();
            return scheme == null ? "" : scheme;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String path = Uri.parse(url).getPath();
            return path == null ? "" : path;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The API a URL calls, i.e. its path, for matching against API lists.
     */
    public static String extractApi(String url) {
        return getPath(url);
    }

    /**
     * scheme://host/path without port, query and fragment, so reports of one API group together.
     */
    public static String toReportApi(String url) {
        String host = getHost(url);
        if (TextUtils.isEmpty(host)) {
            return stripQueryString(url);
        }
        return getScheme(url) + "://" + host + getPath(url);
    }

    public static String stripQueryString(String url) {
        if (url == null) {
            return "";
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

    /**
     * Lower-cases a host, or the host part of a URL, and drops any query.
     */
    public static String normalizeHost(String hostOrUrl) {
        if (TextUtils.isEmpty(hostOrUrl)) {
            return "";
        }
        String value = stripQueryString(hostOrUrl.trim());
        if (!value.contains("://")) {
            return value.toLowerCase(Locale.US);
        }
        String host = getHost(value);
        if (TextUtils.isEmpty(host)) {
            return value;
        }
        return getScheme(value).toLowerCase(Locale.US) + "://" + host.toLowerCase(Locale.US) + getPath(value);
    }
}
