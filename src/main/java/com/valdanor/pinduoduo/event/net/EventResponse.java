package com.valdanor.pinduoduo.event.net;

public class EventResponse {
    private final int statusCode;
    private final String body;
    private final Exception exception;

    public EventResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
        this.exception = null;
    }

    public EventResponse(Exception exception) {
        this.statusCode = 0;
        this.body = null;
        this.exception = exception;
    }

    /** A 2xx answer; a failed call (exception) never succeeds. */
    public boolean isSuccess() {
        return exception == null && statusCode >= 200 && statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "EventResponse{statusCode=" + statusCode + ", body='" + body + "', exception=" + exception + '}';
    }
}
