package com.valdanor.basiccomponent.cdn.util;

import java.net.SocketTimeoutException;

public class CdnErrorConstants {
    /**
     * Recorded against a host whose fetch outlived the parallel timeout.
     */
    public static final Exception ERROR_TIMED_OUT_EXCEPTION = new SocketTimeoutException("cdn fetch timed out");

    /**
     * Placeholder result of an async attempt that has not finished yet.
     */
    public static final Exception ERROR_NO_USE_EXCEPTION = new Exception("cdn fetch not finished");

    /**
     * Name of the response header that carries the CDN cache result for a domain; the CDNs
     * configured here all answer with X-Cache.
     */
    public static String cacheStatusHeader(String domain) {
        return "x-cache";
    }
}
