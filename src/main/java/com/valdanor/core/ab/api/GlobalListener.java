package com.valdanor.core.ab.api;

/**
 * Notified of every config, A/B and version change, not of a single key.
 */
public interface GlobalListener {
    void onConfigChanged();

    void onABChanged();

    void onVerChanged(int version, String fullVersion);
}
