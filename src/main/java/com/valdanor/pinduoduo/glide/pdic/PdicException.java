/*
 * IOException that carries a PdicError. getMessage builds its text from the error's formatted
 * message, appending the errno text when one was given. getErrorCode exposes the error's numeric
 * code.
 */
package com.valdanor.pinduoduo.glide.pdic;

import java.io.IOException;

public class PdicException extends IOException {
    private final PdicError error;
    private final String mErrnoMessage;

    @Override
    public String getMessage() {
        // With a null errno message, only the formatted error text is returned.
        if (mErrnoMessage == null) {
            return error.formatMessage();
        } else {
            return error.formatMessage() + ", mErrnoMessage--" + mErrnoMessage;
        }
    }

    public int getErrorCode() {
        return error.getCode();
    }

    public PdicException(PdicError error, String errnoMessage) {
        this.error = error;
        this.mErrnoMessage = errnoMessage;
    }
}
