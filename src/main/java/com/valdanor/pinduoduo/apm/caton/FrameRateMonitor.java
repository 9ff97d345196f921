/*
 * Measures frames per second from frame callbacks and reports each value as a trace event. The
 * recorder adds callbacks while an activity is resumed and removes them when it pauses. onFrame
 * counts frames and reports once at least one second has passed since the last sample.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;

import com.valdanor.pinduoduo.apm.common.utils.ThreadUtils2;

public class FrameRateMonitor implements FrameStrategy {

    private static final long NANOS_PER_GRANULARITY = 1000000000L;
    private static final String FPS_KEY = "fps";

    private long lastSampleNanos;
    private int frameCount;

    private FrameRecorder2 recorder;

    /**
     * Stays -1 until the startTrace callback delivers an id. Until then, FPS values are computed
     * but dropped.
     */
    private volatile long traceId = -1;


    @Override
    public void attach(FrameRecorder2 recorder) {
        this.recorder = recorder;
        startFrameListening();
    }

    private void startFrameListening() {
        ThreadUtils2.startTrace("", (traceId) -> setTraceId(traceId));
    }

    private void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        recorder.postFrameCallback();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        recorder.removeFrameCallback();
    }

    @Override
    public void onFrame(long timeNanos) {
        frameCount++;
        // The first frame only sets the baseline, but it is still counted in the first window.
        if (lastSampleNanos == 0) {
            lastSampleNanos = timeNanos;
            return;
        }

        final long diff = timeNanos - lastSampleNanos;
        if (diff < NANOS_PER_GRANULARITY) {
            return;
        }

        // Example: 61 frames over 1,016,000,000 ns gives 61,000,000,000 / 1,016,000,000 = 60 after
        // integer division.
        int fps = (int) (float) (frameCount * NANOS_PER_GRANULARITY / diff);
        reportFps(fps);
        // Starts a new window from this frame with the count reset to zero.
        lastSampleNanos = timeNanos;
        frameCount = 0;
    }

    private void reportFps(int fps) {
        if (traceId < 0) return;
        ThreadUtils2.traceEvent(traceId, FPS_KEY + ":" + fps);
    }
}
