/*
 * Checked exception that keeps the wrapped throwable only in target; getCause stays null.
 */
package com.android.efix.utils;

public final class EfixUserDeclareException extends Exception {
    public final Throwable target;

    public EfixUserDeclareException(final Throwable target) {
        this.target = target;
    }
}
