package com.valdanor.basiccomponent.titan;

/**
 * A status listener that is also told both ends of the long-link socket.
 */
public interface ConnectionInfoChangeListener extends ConnectionStatusChangeListener {
    void onInfoChanged(String localIp, int localPort, String remoteIp, String remotePort);
}
