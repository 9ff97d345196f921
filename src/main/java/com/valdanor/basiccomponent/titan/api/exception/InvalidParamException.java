package com.valdanor.basiccomponent.titan.api.exception;

/**
 * The request or callback is missing.
 */
public class InvalidParamException extends TitanApiException {
    public InvalidParamException(String message) {
        super(message);
    }
}
