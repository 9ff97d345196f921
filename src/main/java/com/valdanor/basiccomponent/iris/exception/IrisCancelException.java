package com.valdanor.basiccomponent.iris.exception;

/**
 * The download was cancelled by its caller.
 */
public class IrisCancelException extends Exception {
    public IrisCancelException(String message) {
        super(message);
    }
}
