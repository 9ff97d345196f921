package com.valdanor.basiccomponent.titan.api.exception;

/**
 * Base of the errors a long-link API call can fail to start with.
 */
public class TitanApiException extends Exception {
    public TitanApiException(String message) {
        super(message);
    }

    public TitanApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
