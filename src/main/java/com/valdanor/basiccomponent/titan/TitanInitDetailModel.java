package com.valdanor.basiccomponent.titan;

/**
 * Timestamps (elapsedRealtime) of the steps of Titan.init in this process.
 */
public class TitanInitDetailModel {
    public long titanInitStartTs;
    public long titanInitEndTs;
    public long apiNetChannelSelectorInitStartTs;
    public long apiNetChannelSelectorInitEndTs;
    public long registerPushHandlerStartTs;
    public long registerPushHandlerEndTs;
    public long titanServiceRemoteProxyInitStartTs;
    public long titanServiceRemoteProxyInitEndTs;
    public long loadSoAndInitNovaStartTs;
    public long loadSoAndInitNovaEndTs;
    public long relateServiceStartTs;
    public long relateServiceEndTs;
    public long firstTcpConnectingTs;
    public int novaHasInit = -1;
    public int tryRelateServiceWhenInit = -1;
    public boolean loadSoFail;
}
