package com.valdanor.basiccomponent.titan.customheader;

/**
 * Receives the value of the custom header it is registered for when the long link delivers it.
 */
public interface TitanCustomHeaderHandler {
    void handleCustomHeader(String key, String value);
}
