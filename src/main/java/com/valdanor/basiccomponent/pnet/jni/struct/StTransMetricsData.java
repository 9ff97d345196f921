package com.valdanor.basiccomponent.pnet.jni.struct;

import java.util.HashMap;

/**
 * One transfer of a task; costs in milliseconds, sizes in bytes. err is negative on failure and
 * hasSend tells whether the request had been sent.
 */
public class StTransMetricsData {
    public String url;
    public String method;
    public String cname;
    public String ip;
    public int port;
    public int dnsType;
    public int err;
    public boolean hasSend;
    public boolean startForeground;
    public boolean endForeground;
    public int startNettype;
    public int endNettype;
    public boolean isChunked;
    public String httpVersion;
    public boolean isReuseConn;
    public boolean isReuseTls;
    public boolean isUseProxy;
    public String proxyType;
    public String proxyHost;
    public int proxyPort;
    public long dnsCost;
    public long tcpCost;
    public long tlsCost;
    public long connCost;
    public long packCost;
    public long sendCost;
    public long sendBodyCost;
    public long sendHeaderCost;
    public long sendSize;
    public long sendBodySize;
    public long sendHeaderSize;
    public long transferCost;
    public long recvCost;
    public long recvBodyCost;
    public long recvHeaderCost;
    public long recvSize;
    public long recvHeaderSize;
    public long recvBodySize;
    public long unpackCost;
    public long connTotal;
    public long client2conn;
    public long conn2client;
    public String localIp;
    public boolean boundNetworkSuccess;
    public HashMap<String, String> extra;
    public HashMap<String, Long> values;
}
