package com.valdanor.pinduoduo.net_adapter;

import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;

import java.util.List;

/**
 * What the pnet interceptor hands to the net adapter about a host while pnet is not ready.
 */
public class NetEventListener {
    public String host;
    public boolean pnetInitialized;
    public String preferredHost;
    public RequestDetail.ResolveInfo resolveInfo;
    public List<String> preResolvedIps;
}
