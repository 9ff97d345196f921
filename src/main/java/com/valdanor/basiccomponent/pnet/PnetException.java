package com.valdanor.basiccomponent.pnet;

import java.io.IOException;

/**
 * A failure of a pnet task or of reading its body, with the pnet error code.
 */
public class PnetException extends IOException {
    private final int code;

    public PnetException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "PnetException{code=" + code + ", msg=" + getMessage() + "}";
    }
}
