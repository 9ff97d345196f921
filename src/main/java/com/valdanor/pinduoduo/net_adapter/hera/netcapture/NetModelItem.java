package com.valdanor.pinduoduo.net_adapter.hera.netcapture;

/**
 * One captured request with its result, for the debug tool.
 */
public class NetModelItem {
    public String traceId;
    public String taskId;
    public String channelType;
    public String scheme;
    public String host;
    public String path;
    public String method;
    public String vip;
    public int code;
    public boolean isSuccessful;
    public boolean isH5;
    public String exceptionMsg;
    public String requestBody;
    public String requestHeaderList;
    public String respBody;
    public String respHeaderList;
    public long requestStartTs;
    public long allCost;
    public long netCost;
    public long svrCost;
    public long respCost;

    @Override
    public String toString() {
        return "NetModelItem{traceId='" + traceId + "', channelType='" + channelType + "', " + scheme + "://" + host + path
                + ", method='" + method + "', code=" + code + ", allCost=" + allCost + "}";
    }
}
