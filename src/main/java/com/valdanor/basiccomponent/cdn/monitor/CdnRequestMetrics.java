/*
 * Holds one network call's measurements as filled in by the event listener: addresses, status
 * code, response size, protocol and TLS details, CDN response headers, and phase timings. Each
 * phase has a start stamp set by a setter and an end method that stores TimeUtil.elapsed of the
 * end against that stamp, so a start must be set before its end method runs. Connect and
 * secure-connect times add up across attempts, while the other phases keep only the latest value.
 * toString renders the record as a compact key:value line and leaves out optional fields that are
 * empty. No method synchronizes.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.ArrayList;
import java.util.List;

public class CdnRequestMetrics {

    /**
     * Fixed at construction; CdnMonitorParams reads it from the first metric to label the report.
     */
    private final String netLibrary;

    public CdnRequestMetrics(String netLibrary) {
        this.netLibrary = netLibrary;
    }

    public String getNetLibrary() {
        return netLibrary;
    }

    private String requestDomain;

    /**
     * Address of the most recent connect or acquired connection. The listener also uses it as the
     * reported socket IP and as the failure-counter key.
     */
    private String lastRemoteIp;

    /**
     * Set by the listener to the full request URL, not to an address.
     */
    private String remoteIp;

    private List<String> dnsIps;

    /**
     * Distinct addresses seen during the call, in first-seen order; the list is printed only when
     * it holds more than one.
     */
    private List<String> remoteIpList;

    private int code;

    private int port;

    private String socketIp;

    private String tlsVersion;

    private String protocol;

    private String proxy;

    private long size;

    // 命中缓存表示
    private String cacheStatus;

    private String cdnIp;

    private String cdnUserIp;

    /**
     * True when a connect attempt failed but the call still completed.
     */
    private boolean firstFailedSecondReuse = false;

    /**
     * Derived in connectionAcquired as the opposite of secondReuse.
     */
    private boolean reuseConn = false;

    /**
     * Set when the call opened its own socket.
     */
    private boolean secondReuse = false;

    /**
     * Running total over all connect attempts, starting from 0.
     */
    private long connectTime = 0;

    private long dnsTime;
    private long secureConnectTime;
    private long latencyTime;
    private long receiveTime;
    private long callTime;

    private long dnsStart;
    private long connectStart;
    private long secureConnectStart;
    private long latencyStart;
    private long receiveStart;
    private long callStart;
    /**
     * Measured from callStart rather than from its own start stamp.
     */
    private long responseTime;

    private boolean sslResumed;

    private String connectException;
    private String callException;

    public void setPort(int port) {
        this.port = port;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void setDnsIps(List<String> dnsIps) {
        this.dnsIps = dnsIps;
    }

    public void setFirstFailedSecondReuse(boolean firstFailedSecondReuse) {
        this.firstFailedSecondReuse = firstFailedSecondReuse;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDnsStart(long dnsStart) {
        this.dnsStart = dnsStart;
    }

    public void setRequestDomain(String requestDomain) {
        this.requestDomain = requestDomain;
    }

    public void setReuseConn(boolean reuseConn) {
        this.reuseConn = reuseConn;
    }

    public String getRequestDomain() {
        return requestDomain;
    }

    public void addRemoteIp(String remoteIp2) {
        // Null or empty addresses are ignored and duplicates are skipped, so the list holds each
        // address once.
        if (TextUtils.isEmpty(remoteIp2)) {
            return;
        }
        if (remoteIpList == null) {
            remoteIpList = new ArrayList<>();
        }
        if (remoteIpList.contains(remoteIp2)) {
            return;
        }
        remoteIpList.add(remoteIp2);
    }

    public void setSecondReuse(boolean secondReuse) {
        this.secondReuse = secondReuse;
    }

    public String getDnsIpsText() {
        String dnsIpsText = "";
        // Returns an empty string when there are no DNS results, otherwise the list's own text, so
        // two addresses print as "[first, second]".
        if (dnsIps == null || SafeCollections.size(dnsIps) == 0) {
            return dnsIpsText;
        }
        dnsIpsText = dnsIps.toString();
        return dnsIpsText;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public void setLastRemoteIp(String lastRemoteIp) {
        this.lastRemoteIp = lastRemoteIp;
    }

    public void setSslResumed(boolean sslResumed) {
        this.sslResumed = sslResumed;
    }

    public String getLastRemoteIp() {
        return lastRemoteIp;
    }

    public void addConnectTime(long connectEnd) {
        // Adds rather than overwrites, so a failed attempt followed by a successful one reports
        // their combined connect time.
        connectTime += TimeUtil.elapsed(connectEnd, connectStart);
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setSecureConnectStart(long secureConnectStart) {
        this.secureConnectStart = secureConnectStart;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isReuseConn() {
        return reuseConn;
    }

    public void addSecureConnectTime(long secureConnectEnd) {
        this.secureConnectTime += TimeUtil.elapsed(secureConnectEnd, secureConnectStart);
    }

    public void setConnectException(String connectException) {
        this.connectException = connectException;
    }

    public boolean isSecondReuse() {
        return secondReuse;
    }

    public void setSocketIp(String socketIp) {
        this.socketIp = socketIp;
    }

    public void setLatencyStart(long latencyStart) {
        this.latencyStart = latencyStart;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setCdnIp(String cdnIp) {
        this.cdnIp = cdnIp;
    }

    public void recordLatency(long time) {
        // Overwrites, so only the last headers phase counts.
        this.latencyTime = TimeUtil.elapsed(time, latencyStart);
    }

    public String getConnectException() {
        return connectException;
    }

    public void setCdnUserIp(String cdnUserIp) {
        this.cdnUserIp = cdnUserIp;
    }

    public void setReceiveStart(long receiveStart) {
        this.receiveStart = receiveStart;
    }

    public String getProxy() {
        return proxy;
    }

    public int getCode() {
        return code;
    }

    public void recordReceive(long time) {
        this.receiveTime = TimeUtil.elapsed(time, receiveStart);
    }

    public long getSize() {
        return size;
    }

    public void setCallException(String callException) {
        this.callException = callException;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    public void setCacheStatus(String cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public String getCacheStatus() {
        return cacheStatus;
    }

    public void recordCall(long time) {
        // Covers the whole call, from callStart to the end or failure callback.
        this.callTime = TimeUtil.elapsed(time, callStart);
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    public void recordResponse(long time) {
        this.responseTime = TimeUtil.elapsed(time, callStart);
    }

    public boolean isSslResumed() {
        return sslResumed;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getSecureConnectTime() {
        return secureConnectTime;
    }

    public long getLatencyTime() {
        return latencyTime;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public String getCallException() {
        return callException;
    }

    public long getCallTime() {
        return callTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public String getTlsVersion() {
        return tlsVersion;
    }

    public void recordDns(long time) {
        this.dnsTime = TimeUtil.elapsed(time, dnsStart);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        {
            builder.append("netLibrary:").append(netLibrary);
            if (this.dnsIps != null && SafeCollections.size(this.dnsIps) > 0) {
                builder.append(", dnsIp:").append(this.dnsIps.toString());
            }
            builder.append(", code:").append(code);
            builder.append(", size:").append(size);
            // One distinct address prints as lastRemoteIp and two or more print the whole list;
            // with none, neither field appears.
            if (remoteIpList != null && SafeCollections.size(remoteIpList) > 1) {
                builder.append(", remoteIpList:").append(remoteIpList.toString());
            } else if (!TextUtils.isEmpty(lastRemoteIp)) {
                builder.append(", lastRemoteIp:").append(lastRemoteIp);
            }
            builder.append(", port:").append(port);
            // Headers missing from the response are null and left out. Empty strings are still
            // printed, since only null is checked here.
            if (cdnIp != null) {
                builder.append(", cdnIp:").append(cdnIp);
            }
            if (cdnUserIp != null) {
                builder.append(", cdnUserIp:").append(cdnUserIp);
            }
            if (cacheStatus != null) {
                builder.append(", cacheStatus:").append(cacheStatus);
            }

            if (!TextUtils.isEmpty(protocol)) {
                builder.append(", protocol:").append(protocol);
            }
            if (!TextUtils.isEmpty(proxy)) {
                builder.append(", proxy:").append(proxy);
            }
            if (!TextUtils.isEmpty(tlsVersion)) {
                builder.append(", tlsVersion:").append(tlsVersion);
            }
            // Booleans and timings always print, with 0 for a phase that never ran.
            builder.append(", isReuseConn:").append(reuseConn);

            builder.append(", dns:").append(dnsTime);
            builder.append(", connect:").append(connectTime);
            builder.append(", secureConnect:").append(secureConnectTime);
            builder.append(", latency:").append(latencyTime);
            builder.append(", receive:").append(receiveTime);
            builder.append(", call:").append(callTime);

            // Exceptions appear only when set; callEnd clears both, so they show up for failed
            // calls.
            if (!TextUtils.isEmpty(connectException)) {
                builder.append(", connectE:").append(connectException);
            }
            if (firstFailedSecondReuse) {
                builder.append(", firstFailedSecondReuse");
            }
            if (!TextUtils.isEmpty(callException)) {
                builder.append(", callE:").append(callException);
            }
        }
        builder.append("}");
        return builder.toString();
    }
}
