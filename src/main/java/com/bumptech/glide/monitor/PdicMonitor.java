package com.bumptech.glide.monitor;

/**
 * Receives the PDIC decoder's failures and events that MonitorHub forwards.
 */
public interface PdicMonitor {

    void onPdicFailure(long loadId, String failedMessage);

    void onPdicEvent(long loadId, String eventMessage);
}
