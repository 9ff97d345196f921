/*
 * Builds CDN fetch telemetry and sends it through EventTracker as three kinds of report: a custom
 * report when a load finishes, optional per-request resource reports, and error reports for failed
 * fetches. reportFinished checks the gates on the caller's thread, closes the CdnMonitorParams and
 * hands the work to an IO thread. There buildFinishedReport fills tag, string and long maps from
 * the params and from each attempt. reportFailed and reportFailedWithList unpack their parameter
 * objects into reportFetchFailed, which filters the failure and then builds the error report on an
 * IO thread. Two config values are read once at class load and used by both paths.
 */
package com.valdanor.basiccomponent.cdn.report;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.FetchTask.FetchState;
import com.valdanor.basiccomponent.cdn.manager2.AbControlManager;
import com.valdanor.basiccomponent.cdn.config.CdnConfigHolder;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnRequestMetrics;
import com.valdanor.basiccomponent.cdn.monitor.ConnectionInfoHolder;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.ProcessUtil;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.api.ReportType;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.core.dns.ip.IpVersion;
import com.valdanor.core.report.params.ResourceReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtil;
import com.valdanor.pinduoduo.net_base.hera.util.NumberUtil;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CdnReport {
    /**
     * Read once at class load from CdnConfigHolder.getConfigVersion(). A value of zero or less
     * turns off finished reports; otherwise it is the id of each custom report sent.
     */
    private static final long sampleRate;

    /**
     * Read once from CdnConfigHolder.getConfigId(). Zero or less turns off failure reports;
     * otherwise it is the module of each error report, read back through getRetryLimit.
     */
    private static final int retryLimit;

    static {
        sampleRate = CdnConfigHolder.getConfigVersion();
        retryLimit = CdnConfigHolder.getConfigId();
    }

    /**
     * reportFetchFailed calls this to set the module of every error report it builds.
     */
    public static int getRetryLimit() {
        return retryLimit;
    }

    /**
     * Every early return happens on the calling thread, so a rejected call queues no background
     * work.
     */
    public static void reportFinished(final boolean cancelled, final CdnMonitorParams monitorParams) {
        if (sampleRate <= 0) {
            return;
        }
        if (monitorParams == null) {
            return;
        }
        if (!AbControlManager.getInstance().isMonitorEnabled()) {
            return;
        }
        if (monitorParams.isClosed()) {
            return;
        }

        // The params are closed on the caller's thread, before the background task reads them, and
        // the isClosed check above runs before this point.
        monitorParams.close();
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#finishedReport", new NoLogRunnable() {
            @Override
            public void run() {
                reportFinishedSync(cancelled, monitorParams);
            }
        });
    }

    /**
     * Skips all of reportFinished's gating and builds and sends on the current thread, so a caller
     * must check the switches itself.
     */
    public static void reportFinishedSync(boolean cancelled, CdnMonitorParams monitorParams) {
        buildFinishedReport(cancelled, monitorParams);
    }

    /**
     * tagList holds string tags, fileInfo holds string extras and longInfo holds numeric fields.
     * All three go into the single custom report sent at the end; keys numbered by attempt start
     * at 1 on both branches.
     */
    private static void buildFinishedReport(boolean cancelled, CdnMonitorParams params) {
        HashMap<String, String> tagList = new HashMap<>(8);
        SafeCollections.put(tagList, "result", params.getFinishedType());
        SafeCollections.put(tagList, "fetchType", params.getFinishedFetchType());
        SafeCollections.put(tagList, "times", String.valueOf(params.getRequestCounter()));
        SafeCollections.put(tagList, "business", params.getBusinessType());
        SafeCollections.put(tagList, "finishedDomain", params.getFinishedDomain());
        SafeCollections.put(tagList, "originDomain", params.getOriginDomain());
        SafeCollections.put(tagList, "process", ProcessUtil.getProcessName());

        // The extras are merged after the fixed tags, so an extra key that matches one of them,
        // such as "result", replaces the value set above.
        Map<String, String> customTags = params.getExtra();
        if (customTags != null && SafeCollections.size(customTags) > 0) {
            tagList.putAll(customTags);
        }

        HashMap<String, Long> longInfo = new HashMap<>(16);
        // The load's start time is used as its load id.
        SafeCollections.put(longInfo, "loadId", params.getStartTime());
        SafeCollections.put(longInfo, "total", params.getTotalCostTime());
        SafeCollections.put(longInfo, "finishedCode", params.getFinishedCode());

        HashMap<String, String> fileInfo = new HashMap<>(32);
        SafeCollections.put(fileInfo, "domains", params.getDomains());
        SafeCollections.put(fileInfo, "headerHost", params.getCacheKey());
        SafeCollections.put(fileInfo, "originUrl", params.getOriginUrl());
        SafeCollections.put(fileInfo, "firstDomain", params.getFirstDomain());
        SafeCollections.put(fileInfo, "finishedUrl", params.getFinishedUrl());
        SafeCollections.put(fileInfo, "allRetryTypes", params.getRetryTypeNames());

        // Each of these keys is written only when its condition holds, so a receiver sees a
        // missing key rather than "false".
        String finishedE = params.getFinishedException();
        if (finishedE != null) {
            SafeCollections.put(fileInfo, "finishedE", finishedE);
        }
        if (params.isCacheHit()) {
            SafeCollections.put(fileInfo, "closePreheat", "true");
        }
        if (params.isSuccess()) {
            SafeCollections.put(fileInfo, "freeFlow", "true");
        }
        if (cancelled) {
            SafeCollections.put(fileInfo, "isCancel", "true");
        }

        // Unlike the flags above, these two keys are always present, as "true" or "false". They
        // carry isRetried and isConnectionReused under the key names shown.
        SafeCollections.put(fileInfo, "isEnableParallel", String.valueOf(params.isRetried()));
        SafeCollections.put(fileInfo, "isReadParallelConfig", String.valueOf(params.isConnectionReused()));

        // Attempts are read by map keys 1 through size. With keys {1,2,4}, size is 3: key 3 is
        // missing and skipped by the null check, and key 4 is never read.
        if (params.isMultiCdn()) {
            Map<Integer, FetchState> retryTypeMap = params.getRetryTypes();
            for (int i = 1; i <= SafeCollections.size(retryTypeMap); i++) {
                FetchState loadAttempt = SafeCollections.get(retryTypeMap, i);
                if (loadAttempt != null) {
                    // Cost is TimeUtil.elapsed of the attempt's end and start times.
                    SafeCollections.put(longInfo, "load_" + i + "_cost", TimeUtil.elapsed(loadAttempt.getEndTime(), loadAttempt.getStartTime()));
                    SafeCollections.put(longInfo, "load_" + i + "_code", (long) loadAttempt.getStatusCode());
                    // The empty string stands in when there is no exception, so the key is present
                    // for every attempt found.
                    SafeCollections.put(fileInfo, "load_" + i + "_e", loadAttempt.getException() != null ? loadAttempt.getException().toString() : "");
                    SafeCollections.put(fileInfo, "load_" + i + "_domain", loadAttempt.getUrl());
                    SafeCollections.put(fileInfo, "load_" + i + "_retry_type", loadAttempt.getTag());
                    SafeCollections.put(fileInfo, "load_" + i + "_fetch_type", loadAttempt.getHost());

                    CdnRequestMetrics metrics = loadAttempt.getMonitor();
                    if (metrics != null) {
                        if (metrics.getProtocol() != null) {
                            SafeCollections.put(fileInfo, "protocol_" + i, metrics.getProtocol());
                        }
                        SafeCollections.put(longInfo, "dns_" + i, metrics.getDnsTime());
                        SafeCollections.put(longInfo, "connect_" + i, metrics.getConnectTime());
                        SafeCollections.put(longInfo, "latency_" + i, metrics.getLatencyTime());
                        SafeCollections.put(longInfo, "receive_" + i, metrics.getReceiveTime());
                        SafeCollections.put(longInfo, "call_" + i, metrics.getCallTime());
                        SafeCollections.put(longInfo, "dispatch_" + i, metrics.getResponseTime());

                        // The address goes into fileInfo and its type goes into tagList. Any
                        // address that IpUtil does not call IPv4 is tagged ipv6.
                        String lastRemoteIp = metrics.getLastRemoteIp();
                        if (lastRemoteIp != null) {
                            boolean isIpv4 = IpUtil.isIpv4(lastRemoteIp);
                            SafeCollections.put(fileInfo, "remoteIp_" + i, lastRemoteIp);
                            SafeCollections.put(tagList, "ipType_" + i, isIpv4 ? "ipv4" : "ipv6");
                            SafeCollections.put(fileInfo, "isReuseConn_" + i, metrics.isReuseConn() + "");
                        }
                        // The proxy, tlsVersion and cacheStatus keys carry no attempt number, so
                        // when several attempts set them, the last one wins.
                        String proxy = metrics.getProxy();
                        if (proxy != null) {
                            SafeCollections.put(fileInfo, "proxy", proxy);
                        }
                        SafeCollections.put(fileInfo, "tlsVersion", metrics.getTlsVersion());
                        // cacheStatus is recorded only when the SSL session was resumed and a
                        // status exists.
                        if (metrics.isSslResumed() && metrics.getCacheStatus() != null) {
                            SafeCollections.put(fileInfo, "cacheStatus", metrics.getCacheStatus());
                        }

                        // For this one business type, each attempt with metrics also sends its own
                        // resource report, using the attempt's status code as its error code.
                        if (SafeCollections.equal("iris", params.getBusinessType())) {
                            reportFileResource(metrics, loadAttempt.getStatusCode());
                        }
                    }
                }
            }
        } else {
            // Events are indexed from 0, while keys are numbered from i + 1, so the first event
            // becomes load_1. Its domain, type and fetch type use the retry_ prefix here instead
            // of load_.
            List<RetryParams> events = params.getEvents();
            for (int i = 0; i < SafeCollections.size(events); ++i) {
                RetryParams attempt = SafeCollections.get(events, i);
                if (attempt != null) {
                    SafeCollections.put(longInfo, "load_" + (i + 1) + "_cost", attempt.getCostTime());
                    SafeCollections.put(longInfo, "load_" + (i + 1) + "_code", (long) attempt.getExceptionCode());
                    SafeCollections.put(fileInfo, "load_" + (i + 1) + "_e", attempt.getExceptionDesc());
                    SafeCollections.put(fileInfo, "retry_" + (i + 1) + "_domain", attempt.getRetryUrl());
                    SafeCollections.put(fileInfo, "retry_" + (i + 1) + "_type", attempt.getRetryType());
                    SafeCollections.put(fileInfo, "retry_" + (i + 1) + "_fetch_type", attempt.getFetchType());
                }
            }

            List<CdnRequestMetrics> monitorList = params.getRequestMetrics();
            // retryCounts is a comma-separated string whose entries line up with monitorList by
            // position.
            String[] retryTypes = SafeCollections.split(params.getRetryCounts(), ",");
            if (monitorList != null && SafeCollections.size(monitorList) > 0) {
                final String netLibrary = params.getNetLibrary();
                // The netLibrary tag is written only when there is at least one metrics entry.
                SafeCollections.put(tagList, "netLibrary", netLibrary);
                for (int i = 0; i < SafeCollections.size(monitorList); i++) {
                    CdnRequestMetrics metrics = SafeCollections.get(monitorList, i);
                    if (metrics.getProtocol() != null) {
                        SafeCollections.put(fileInfo, "protocol_" + (i + 1), metrics.getProtocol());
                    }
                    SafeCollections.put(longInfo, "dns_" + (i + 1), metrics.getDnsTime());
                    SafeCollections.put(longInfo, "connect_" + (i + 1), metrics.getConnectTime());
                    SafeCollections.put(longInfo, "latency_" + (i + 1), metrics.getLatencyTime());
                    SafeCollections.put(longInfo, "receive_" + (i + 1), metrics.getReceiveTime());
                    SafeCollections.put(longInfo, "call_" + (i + 1), metrics.getCallTime());
                    String lastRemoteIp = metrics.getLastRemoteIp();
                    if (lastRemoteIp != null) {
                        boolean isIpv4 = IpUtil.isIpv4(lastRemoteIp);
                        SafeCollections.put(fileInfo, "remoteIp_" + (i + 1), lastRemoteIp);
                        SafeCollections.put(tagList, "ipType_" + (i + 1), isIpv4 ? "ipv4" : "ipv6");
                        SafeCollections.put(fileInfo, "isReuseConn_" + (i + 1), metrics.isReuseConn() + "");
                    }
                    String proxy = metrics.getProxy();
                    if (proxy != null) {
                        SafeCollections.put(fileInfo, "proxy", proxy);
                    }

                    SafeCollections.put(fileInfo, "tlsVersion", metrics.getTlsVersion());
                    if (metrics.isSslResumed() && metrics.getCacheStatus() != null) {
                        SafeCollections.put(fileInfo, "cacheStatus", metrics.getCacheStatus());
                    }

                    if (SafeCollections.equal("iris", params.getBusinessType())) {
                        int errorCode;
                        // Per-request codes are used only when the split count equals the metrics
                        // count. "0,404" with two metrics gives 0 and then 404; "404" with two
                        // metrics gives 0 for both. Unparsable entries also give 0, which
                        // reportFileResource replaces with the metrics' own code.
                        if (retryTypes.length == SafeCollections.size(monitorList)) {
                            errorCode = NumberUtil.parseInt(retryTypes[i], 0);
                        } else {
                            errorCode = 0;
                        }
                        reportFileResource(metrics, errorCode);
                    }
                }
            }
        }

        // The config value read at class load becomes the report id.
        CustomReportParams reportParams = new CustomReportParams.Builder()
                .setId(sampleRate)
                .setTags(tagList)
                .setExtras(fileInfo)
                .setLongFields(longInfo)
                .build();
        EventTracker.getInstance().reportCustom(reportParams);
    }

    /**
     * Sends one resource report for one request when FILE_RESOURCE_REPORT sampling allows it.
     * getRemoteIp() is treated as the request URL throughout: it is the sampling key, the URL
     * parsed for the format and the report id. Any exception, including a malformed URL, is
     * swallowed, so buildFinishedReport goes on to send its own report.
     */
    public static void reportFileResource(CdnRequestMetrics metrics, int errorCode) {
        try {
            // 判断是否开启了file_resource_report 抽检
            if (!EventTracker.getInstance().isReportEnabled(ReportType.FILE_RESOURCE_REPORT, metrics.getRemoteIp())) {
                return;
            }
            String protocol = metrics.getProtocol();
            String protocolStr;
            // Only these two protocol strings are recognised; any other value, including null, is
            // reported as "unknown".
            if ("http/1.1".equals(protocol)) {
                protocolStr = "http1.1";
            } else if ("h2".equals(protocol)) {
                protocolStr = "http2";
            } else {
                protocolStr = "unknown";
            }
            IpVersion ipVersion;
            // A missing last remote IP gives UNKNOWN rather than a guess.
            if (metrics.getLastRemoteIp() == null) {
                ipVersion = IpVersion.UNKNOWN;
            } else {
                ipVersion = IpUtil.isIpv4(metrics.getLastRemoteIp()) ? IpVersion.IPV4 : IpVersion.IPV6;
            }
            String path = new URL(metrics.getRemoteIp()).getPath();
            // Takes everything after the last dot in the path. "/a/b.webp" gives "webp", and
            // "/x.y/z.png" gives "png". With no dot, lastIndexOf returns -1, so the whole path is
            // kept.
            String format = path.substring(path.lastIndexOf("\u002E") + 1);
            // An errorCode of 0 means the metrics' own code is used. errorCode 0 with a code of
            // 200 reports 200, while errorCode 404 reports 404.
            ResourceReportParams params = new ResourceReportParams.Builder()
                    .setId(metrics.getRemoteIp())
                    .addCode(errorCode == 0 ? metrics.getCode() : errorCode)
                    .addRspP(metrics.getSize())
                    .addDnsT(metrics.getDnsTime())
                    .addConnT(metrics.getConnectTime())
                    .addLatencyT(metrics.getLatencyTime())
                    .addRspT(metrics.getCallTime())
                    .addProtocol(protocolStr)
                    .addImgFormat(format)
                    .addIpType(ipVersion)
                    .addServerIp(metrics.getLastRemoteIp())
                    .build();
            EventTracker.getInstance().reportResource(params);
        } catch (Exception ignore) {
        }

    }

    /**
     * Passes the single stored metric. reportFetchFailed's fetchType parameter receives
     * params.redirectDomain.
     */
    public static void reportFailed(String businessType, FetchFailParams params) {
        reportFetchFailed(businessType, params.cancelled, params.redirectDomain, params.url,params.finalUrl,
               params.finishedCode, params.requestCounter, params.exception, params.metric);
    }

    /**
     * The metrics come from loadAttempt's monitor when a loadAttempt is set; otherwise they are
     * the last entry of the list, or null.
     */
    public static void reportFailedWithList(String businessType, FetchFailListParams params) {
        List<CdnRequestMetrics> metricList = params.metricsList;
        CdnRequestMetrics lastMetrics;
        if (params.loadAttempt != null) {
            FetchState loadAttempt = params.loadAttempt;
            lastMetrics = loadAttempt.getMonitor();
        } else {
            lastMetrics = getLastMetrics(metricList);
        }
        reportFetchFailed(businessType, params.cancelled, params.redirectDomain, params.url, params.finalUrl,
                params.finishedCode, params.requestCounter, params.exception, lastMetrics);
    }

    // last entry of the list, or null when the list is null or empty
    private static CdnRequestMetrics getLastMetrics(List<CdnRequestMetrics> metricList) {
        return metricList != null && SafeCollections.size(metricList) > 0
                ? SafeCollections.get(metricList, SafeCollections.size(metricList) - 1) : null;
    }

    /**
     * Four filters run on the caller's thread: the config value, cancellation, the
     * AbControlManager switch and StrategyManager's choice of which finishing codes to report.
     * Only a failure that passes all four queues the background work.
     */
    public static void reportFetchFailed(final String businessType, final boolean cancelled, final String fetchType,
                                         final String url,final String finalUrl, final int finishedCode, final int requestCounter,
                                         final Exception exception, final CdnRequestMetrics metrics) {
        if (retryLimit <= 0) {
            return;
        }
        if (cancelled) {
            return;
        }
        if (!AbControlManager.getInstance().isMarmotEnabled()) {
            return;
        }

        if (!StrategyManager.shouldReportMarmotCode(finishedCode)) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "CdnReport#fetchFailedReport", new NoLogRunnable() {
            @Override
            public void run() {
                try {
                  String shortUrl = UrlUtil.getShortUrl(url);
                    // The text "empty" is used when no metrics exist.
                    String netLibrary = metrics != null ? metrics.getNetLibrary() : "empty";
                    // dnsResult is the short URL, then ": ", then the DNS IP text, or nothing
                    // after the colon when there is none.
                    String dnsResult = shortUrl + ": " + (metrics != null && !TextUtils.isEmpty(metrics.getDnsIpsText()) ? metrics.getDnsIpsText() : "");
                    final Map<String, String> extensionMap = new HashMap<>(8);
                    //businessType
                    extensionMap.put("businessType", businessType);
                    //netLibrary
                    extensionMap.put("netLibrary", netLibrary);
                    //fetchType
                    extensionMap.put("fetchType", fetchType);
                    //url
                    extensionMap.put("url", url);
                    //redirectDomain
                    extensionMap.put("redirectDomain", finalUrl);
                    //dnsResult
                    extensionMap.put("dns_result", dnsResult);
                    //requestCounter
                    extensionMap.put("requestCounter", String.valueOf(requestCounter));
                    //OCSP stack
                    if (finishedCode == -100221) {
                        // For this one finishing code, the stack trace is cut to its first 2000
                        // characters; a trace of exactly 2000 is cut with the same result.
                        String stackString = Log.getStackTraceString(exception);
                        if (stackString != null) {
                            if (stackString.length() >= 2000) {
                                extensionMap.put("ocspStack", stackString.substring(0, 2000));
                            } else {
                                extensionMap.put("ocspStack", stackString);
                            }
                        } else {
                            extensionMap.put("ocspStack", "empty");
                        }
                    }

                    //connection
                    String connection = ConnectionInfoHolder.connectionInfoMap.get(url);
                    // ip stays "" when there is no connection text or its markers are missing or
                    // out of order, so the error report then carries an empty server IP.
                    String ip = "";
                    if (!TextUtils.isEmpty(connection)) {
                        extensionMap.put("connection", connection);
                        // The IP is the text between the first "hostAddress=" (12 characters,
                        // hence the + 12) and the first "cipherSuite". Everything up to and
                        // including the first "/" is dropped, then ":443" is removed, or ":80" if
                        // ":443" is absent. For example, "name/ADDR:443" becomes "ADDR"; any
                        // separator text before "cipherSuite" stays.
                        int hostAddressIdx = connection.indexOf("hostAddress=");
                        int cipherSuiteIdx = connection.indexOf("cipherSuite");
                        if (hostAddressIdx > -1 && cipherSuiteIdx > -1 && hostAddressIdx < cipherSuiteIdx) {
                            ip = connection.substring(hostAddressIdx + 12, cipherSuiteIdx);
                            if (!TextUtils.isEmpty(ip)) {
                                int index = ip.indexOf("/");
                                if (index != -1) {
                                    ip = ip.substring(index + 1);
                                }
                                if (ip.contains(":443")) {
                                    ip = ip.replace(":443", "");
                                } else {
                                    ip = ip.replace(":80", "");
                                }
                                extensionMap.put("connection_ip", ip);
                            }
                        }
                    }

                    // A null exception is reported with the text "null exception" instead of
                    // failing.
                    String e = exception != null ? exception.toString() : "null exception";

                    ErrorReportParams params = new ErrorReportParams.Builder()
                            .setModule(getRetryLimit())
                            .setErrorCode(finishedCode)
                            .setErrorMsg(e)
                            .setUrl(shortUrl)
                            .setServerIp(ip)
                            .setExtras(extensionMap)
                            .build();
                    EventTracker.getInstance().reportError(params);
                } catch (Exception e) {
                    Logger2.e("Cdn.CdnReport", "marmotTrack occur e:%s, stackInfo:%s", e.toString(), Log.getStackTraceString(e));
                }

            }
        });
    }
}
