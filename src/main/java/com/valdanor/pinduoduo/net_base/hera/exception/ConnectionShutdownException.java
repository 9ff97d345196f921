package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * The connection was shut down while the request was on it.
 */
public class ConnectionShutdownException extends IOException {
    public ConnectionShutdownException(String message, Throwable cause) {
        super(message, cause);
    }
}
