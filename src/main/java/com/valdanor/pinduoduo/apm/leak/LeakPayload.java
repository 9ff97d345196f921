package com.valdanor.pinduoduo.apm.leak;

/**
 * Payload of a MEMORY_LEAK report: where the uploaded dump can be fetched.
 */
class LeakPayload {
    private final String url;

    LeakPayload(String url) {
        this.url = url;
    }
}
