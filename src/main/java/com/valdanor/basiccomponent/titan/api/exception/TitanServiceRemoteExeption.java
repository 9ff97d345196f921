package com.valdanor.basiccomponent.titan.api.exception;

/**
 * The call to the titan service failed across processes.
 */
public class TitanServiceRemoteExeption extends TitanApiException {
    public TitanServiceRemoteExeption(String message) {
        super(message);
    }

    public TitanServiceRemoteExeption(String message, Throwable cause) {
        super(message, cause);
    }
}
