package com.valdanor.pinduoduo.event.net;

import java.util.Map;

/**
 * One upload: the batch (content) to POST to url, with its headers.
 */
public class EventRequest {
    private final String url;
    private final String content;
    private final Map<String, String> headers;
    private final boolean gzip;
    private int encryptLevel;

    public EventRequest(String url, String content, Map<String, String> headers, boolean gzip) {
        this.url = url;
        this.content = content;
        this.headers = headers;
        this.gzip = gzip;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isGzip() {
        return gzip;
    }

    public int getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(int encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    @Override
    public String toString() {
        return "EventRequest{url='" + url + "', headers=" + headers + ", gzip=" + gzip
                + ", encryptLevel=" + encryptLevel + '}';
    }
}
