/*
 * Pairs a success flag with a message that callers can extend; instances are made only through
 * of().
 */
package com.valdanor.pinduoduo.arch.vita.utils;

public class CheckResult {
     public boolean success;
     public String message;

    private CheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static CheckResult of(boolean success, String message) {
        return new CheckResult(success, message);
    }

    public void appendMessage(String message) {
        // Joins with ", "; if message is null, Java string concatenation makes the result start
        // with "null".
        this.message += ", " + message;
    }
}
