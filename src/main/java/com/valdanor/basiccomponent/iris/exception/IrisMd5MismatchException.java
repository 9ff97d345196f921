package com.valdanor.basiccomponent.iris.exception;

/**
 * The downloaded file does not match the expected MD5.
 */
public class IrisMd5MismatchException extends Exception {
    public IrisMd5MismatchException(String message) {
        super(message);
    }
}
