package com.valdanor.pinduoduo.net_base.hera.exception;

import java.io.IOException;

/**
 * The request was refused because its channel is downgraded.
 */
public class NetworkDowngradeException extends IOException {
    public NetworkDowngradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
