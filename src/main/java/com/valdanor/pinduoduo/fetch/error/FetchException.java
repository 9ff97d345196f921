package com.valdanor.pinduoduo.fetch.error;

/**
 * A failed download, with its error code.
 */
public class FetchException extends RuntimeException {
    private final int errorCode;

    public FetchException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
