package com.valdanor.basiccomponent.titan.api.exception;

/**
 * Titan.init has not run in this process.
 */
public class TitanHasNotInitException extends TitanApiException {
    public TitanHasNotInitException(String message) {
        super(message);
    }
}
