package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * The QUIC connection could not be set up.
 */
public class QuicConnectException extends IOException {
    public QuicConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
