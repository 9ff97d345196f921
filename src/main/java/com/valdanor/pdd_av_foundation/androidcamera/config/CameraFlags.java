/*
 * Holds four on/off camera state flags, all false at start, that callers set one at a time; only
 * the enabled flag can be read back, through getEnabled.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

public class CameraFlags {
    private boolean enabled = false;
    private boolean ready = false;
    private boolean running = false;
    private boolean paused = false;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void setRunning(boolean value) {
        running = value;
    }

    public void setPaused(boolean value) {
        paused = value;
    }
}
