package com.valdanor.basiccomponent.titan;

/**
 * Told the status of one link type of the multi-connection (1 main, 2 multicast).
 */
public interface ITitanMultiConnectStatusListener {
    void onMultiConnectStatusChange(int status, String linkInfo);
}
