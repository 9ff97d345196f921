package com.valdanor.pinduoduo.event.util;

import android.text.TextUtils;

public class UrlUtil {

    /**
     * The report url as a domain key: without scheme and surrounding blanks, so that
     * "https://tc.example/t.gif" and "tc.example/t.gif" share one reporter. DomainReporter puts
     * the scheme back from the domain config.
     */
    public static String normalize(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String result = url.trim();
        int schemeEnd = result.indexOf("://");
        if (schemeEnd >= 0) {
            result = result.substring(schemeEnd + 3);
        }
        return result;
    }
}
