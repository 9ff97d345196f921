package com.valdanor.pinduoduo.uploader.call.model;

/**
 * What an upload call got: the HTTP status and body, or the exception that stopped it.
 */
public class UploadResponse {
    private final int statusCode;
    private final String body;
    private final Exception exception;

    public UploadResponse(int statusCode, String body, Exception exception) {
        this.statusCode = statusCode;
        this.body = body;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getResponseCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "UploadResponse{statusCode=" + statusCode + ", exception=" + exception + '}';
    }
}
