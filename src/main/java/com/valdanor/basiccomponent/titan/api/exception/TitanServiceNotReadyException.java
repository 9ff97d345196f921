package com.valdanor.basiccomponent.titan.api.exception;

/**
 * The titan service is not bound yet.
 */
public class TitanServiceNotReadyException extends TitanApiException {
    public TitanServiceNotReadyException(String message) {
        super(message);
    }
}
