package com.valdanor.basiccomponent.titan;

/**
 * Told the long link's status (Titan.LONGLINK_STATUS_*) and, once connected, its local socket.
 */
public interface ConnectionStatusChangeListener {
    void onConnectionChanged(int status);

    void onLocalSocketChanged(String localIp, int localPort);
}
