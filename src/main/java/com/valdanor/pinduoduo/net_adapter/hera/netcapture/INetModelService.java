package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

/**
 * Debug-tool service that receives captured requests, found through the router.
 */
public interface INetModelService {
    boolean isDebugMode();

    void dispatch(NetModelItem netModelItem);
}
