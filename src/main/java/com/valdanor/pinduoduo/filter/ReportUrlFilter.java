package com.valdanor.pinduoduo.filter;

import android.text.TextUtils;

/**
 * Sorts report paths by the endpoint family they go to.
 */
public class ReportUrlFilter {
    private static final ReportUrlFilter INSTANCE = new ReportUrlFilter();

    public static ReportUrlFilter getInstance() {
        return INSTANCE;
    }

    /** Paths of the counting endpoint, such as "/api/cmt/..." or ".../cmt/...". */
    public boolean isCmtUrl(String path) {
        return matches(path, "cmt");
    }

    /** Paths of the access-record endpoint, such as "/api/ac/..." or ".../ac/...". */
    public boolean isAcUrl(String path) {
        return matches(path, "ac");
    }

    private static boolean matches(String path, String family) {
        return !TextUtils.isEmpty(path) && !path.startsWith("http")
                && (path.startsWith("/api/" + family + "/") || path.contains("/" + family + "/"));
    }
}
