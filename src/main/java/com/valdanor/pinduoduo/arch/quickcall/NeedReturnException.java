package com.valdanor.pinduoduo.arch.quickcall;

/**
 * Thrown by response processing when a special-code handler has taken the response over, so the
 * caller's callback must not be invoked.
 */
public class NeedReturnException extends Exception {
    public NeedReturnException(String message) {
        super(message);
    }
}
