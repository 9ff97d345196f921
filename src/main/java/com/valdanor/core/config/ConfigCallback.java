/*
 * Callback that receives a configuration key together with its new data.
 */
package com.valdanor.core.config;

public interface ConfigCallback {

    void onChange(String key, String data);

}
