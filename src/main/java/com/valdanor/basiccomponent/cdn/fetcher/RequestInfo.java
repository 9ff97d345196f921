package com.valdanor.basiccomponent.cdn.fetcher;

import java.util.Map;

/**
 * The headers a DataFetcher sends with a request.
 */
public class RequestInfo {
    private final Map<String, String> headers;

    public RequestInfo(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
