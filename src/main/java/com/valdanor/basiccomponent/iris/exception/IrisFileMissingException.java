package com.valdanor.basiccomponent.iris.exception;

/**
 * The downloaded file disappeared before the download ended.
 */
public class IrisFileMissingException extends Exception {
    public IrisFileMissingException(String message) {
        super(message);
    }
}
