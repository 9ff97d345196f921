package com.valdanor.pinduoduo.http.error;

/**
 * The HTTP status exception under the package name the CDN fetch code uses.
 */
public class HttpStatusException extends com.valdanor.pinduoduo.http.exception.HttpStatusException {
    public HttpStatusException(int errorCode, String message) {
        super(errorCode, message);
    }
}
