/*
 * Callback contract through which SplashManager delivers each splash result code.
 */
package com.valdanor.deliver.splash;

public interface SplashResultListener {
    void onSplashResult(int statusCode, SplashConfigEntity data, int errorCode);
}
