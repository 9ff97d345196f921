package com.valdanor.router;

public interface RouterReporter {
    /**
     * Called when a route or service lookup fails.
     */
    void report(String uri, int errorCode, String errorMsg);
}
