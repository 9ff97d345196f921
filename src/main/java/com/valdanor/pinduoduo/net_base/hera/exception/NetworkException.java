package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * A transport failure that carries the network layer's own error code.
 */
public class NetworkException extends IOException {
    private final int errorCode;

    public NetworkException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
