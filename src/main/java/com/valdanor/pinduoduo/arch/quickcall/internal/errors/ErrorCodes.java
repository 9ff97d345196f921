/*
 * Declares two negative integer error-code constants.
 */
package com.valdanor.pinduoduo.arch.quickcall.internal.errors;

public class ErrorCodes {

    public static final int ERROR_CODE_41500 = -41500;
    public static final int ERROR_CODE_41601 = -41601;

}
