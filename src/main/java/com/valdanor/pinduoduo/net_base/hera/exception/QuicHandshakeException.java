package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * The QUIC handshake failed.
 */
public class QuicHandshakeException extends IOException {
    public QuicHandshakeException(String message, Throwable cause) {
        super(message, cause);
    }
}
