package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * A failure reported by the network layer itself rather than by the server.
 */
public class HeraException extends IOException {
    public HeraException(String message, Throwable cause) {
        super(message, cause);
    }
}
