package com.valdanor.basiccomponent.cdn.util;

import android.text.TextUtils;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The url with the first occurrence of host, which is the host part, replaced by newHost. The
     * same text in the path or query is kept.
     */
    public static String replaceHost(String url, String host, String newHost) {
        return url.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(newHost));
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
