package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Local and remote address of the long-link socket, as strings parsed from native's
 * "localIP:localPort;remoteIP:remotePort".
 */
public class LongLinkInfo {
    public String localIP = "";
    public String localPort = "";
    public String remoteIP = "";
    public String remotePort = "";

    @Override
    public String toString() {
        return "LongLinkInfo{" + localIP + ":" + localPort + " -> " + remoteIP + ":" + remotePort + '}';
    }
}
