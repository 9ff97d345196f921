/*
 * Callback that ConfigProviderApi.parseAsync takes, signalled through onDone.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

public interface ConfigCallback {
    void onDone();
}
