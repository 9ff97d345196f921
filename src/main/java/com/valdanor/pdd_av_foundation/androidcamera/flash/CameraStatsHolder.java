/*
 * Clears a capture state, a counter and a reset time together; captureState and counter must
 * already be set, because resetAll dereferences both.
 */
package com.valdanor.pdd_av_foundation.androidcamera.flash;

import com.valdanor.pdd_av_foundation.androidcamera.state.CaptureState;

import java.util.concurrent.atomic.AtomicInteger;

public class CameraStatsHolder {
    private long lastResetTime;
    private AtomicInteger counter;
    private CaptureState captureState;

    public void resetAll() {
        captureState.resetState();
        counter.set(0);
        lastResetTime = 0;
    }
}
