package com.valdanor.pinduoduo.http.exception;

import java.io.IOException;

/**
 * An HTTP reply whose status code the caller does not accept.
 */
public class HttpStatusException extends IOException {
    private final int errorCode;

    public HttpStatusException(int errorCode, String message) {
        super("http status " + errorCode + (message == null ? "" : " " + message));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
