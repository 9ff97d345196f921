/*
 * Callback contract that reports a changed int value, passed as modeType.
 */
package com.valdanor.pdd_av_foundation.androidcamera.listener;

public interface IntCallback {
    void onIntChange(int modeType);
}
