package com.valdanor.basiccomponent.titan.status;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;

/**
 * Last long-link status and socket addresses seen in this process.
 */
public class TitanStatusStore {
    private static final TitanStatusStore INSTANCE = new TitanStatusStore();

    private volatile int connectStatus = Titan.LONGLINK_STATUS_UNKNOWN;
    private volatile String longlinkLocalIp = "";
    private volatile String longlinkLocalPort = "";
    private volatile String longLinkRemoteIp = "";
    private volatile String longLinkRemotePort = "";

    public static TitanStatusStore getInstance() {
        return INSTANCE;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    /**
     * Whether native has a ready long-link session to the host.
     */
    public boolean isHostConnected(String host) {
        return !TextUtils.isEmpty(host) && TitanLogic.isSessionReady(host, true);
    }

    public String getlonglinkLocalIp() {
        return longlinkLocalIp;
    }

    public void setlonglinkLocalIp(String ip) {
        this.longlinkLocalIp = ip;
    }

    public String getlonglinkLocalPort() {
        return longlinkLocalPort;
    }

    public void setlonglinkLocalPort(String port) {
        this.longlinkLocalPort = port;
    }

    public String getLongLinkRemoteIp() {
        return longLinkRemoteIp;
    }

    public void setLongLinkRemoteIp(String ip) {
        this.longLinkRemoteIp = ip;
    }

    public String getLongLinkRemotePort() {
        return longLinkRemotePort;
    }

    public void setLongLinkRemotePort(String port) {
        this.longLinkRemotePort = port;
    }
}
