package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.List;

/**
 * Timings and result of one channel (long link, pnet or okhttp) that carried a request, as read by
 * the request cost monitor.
 */
public class MultiActiveInfo {
    public String traceId;
    public String userId;
    public String platform;
    public List<String> nibIps;
    public List<String> redirectIps;
    public String redirectHost;
    public String shardKey;
    public String url;
    public boolean needReport;
    public String host;
    public long respStart;
    public long respEnd;
    public long sendStart;
    public long sendEnd;
    public long serverCost;
    public int statusCode;
    public long netId;
    public long requestId;
    public long svrCost;
    public boolean isValid;
    public long antiTokenCost;
    public long antiTokenCount;
    public long wrapSignCost;
    public long wrapSignCount;
    public String channelType;
    public int errorCode;
    public String isMultiSet;
    public String cacheStateGslb;
    public String cacheStateHttpDns;
    public String reportKeyPrefix;
    public String foreground;
    public String apiHost;
    public long startTime;
    public long responseTime;
    public long endTime;
    public String channels;
    public boolean isAdopted;
    public boolean isFinished;
    public long preCheckEnd;
    public long impEnd;
    public String startGround;
    public String prefix;
    public String errorMsg;
    public String multiSet;
    public String novaUidState;
    public String isSyncGslb;
}
