package com.valdanor.basiccomponent.iris.exception;

/**
 * The download waited or ran too long.
 */
public class IrisTimeoutException extends Exception {
    public IrisTimeoutException(String message) {
        super(message);
    }
}
