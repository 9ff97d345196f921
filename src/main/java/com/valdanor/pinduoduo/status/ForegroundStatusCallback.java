package com.valdanor.pinduoduo.status;

/**
 * Told once whether the app is in the foreground, when that is first known.
 */
public interface ForegroundStatusCallback {
    void onForegroundStatus(boolean foreground);
}
