/*
 * Unchecked exception for patch errors that carries a message, a cause or both.
 */
package com.android.efix.utils;

public class EfixRuntimeException extends RuntimeException {

    public EfixRuntimeException(String message) {
        super(message);
    }

    public EfixRuntimeException(Throwable cause) {
        super(cause);
    }

    public EfixRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
