/*
 * Callback pair signalling either a failure, with a code and message, or completion.
 */
package com.valdanor.pinduoduo.apm.common.interfaces;

public interface Listener
{
    void onError(int errorCode, String errorMsg);

    void onComplete();
}
