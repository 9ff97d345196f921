package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.text.TextUtils;
import android.util.Pair;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.net_adapter.hera.channel.ChannelConstants;
import com.valdanor.pinduoduo.net_base.hera.model.ChannelModel;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpChannelDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpChannelDetailModel.OkhttpItemModel;
import com.valdanor.pinduoduo.net_base.hera.model.PnetChannelDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// Builds the API-level cost report for a request and fills its channel-specific fields.
public class RequestTimeCostMonitor {

    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static volatile int cachedIndex = -1;

    private List<Integer> allowedCodes;

    private long monitorLimit = 70000;
    private long loggerTotalCostLimit = 1000;
    public long lastReportTime = 0;
    public String lastTraceId = "";

    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<>();

    private Set<String> enableMonitorApiPaths = new HashSet<>();

    /**
     * Builds one API-level cost report from the record and its channel attempts, then sends it as
     * a custom event, optionally as per-channel events, and as an API error event. It returns
     * without reporting when monitoring is off, the record or its detail model is null, or
     * needReport is false.
     */
    private void reportApiNew(RequestRecord requestRecord, boolean isSuccess,
            ChannelModel finalChannelModel, List<ChannelModel> allChannelModel) {
        if (!RequestMonitorHolder.getHelper().openMonitor() || requestRecord == null
                || requestRecord.requestDetailModel == null) {
            return;
        }

        if (!requestRecord.requestDetailModel.needReport) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s,ignore this reportCMTV",
                    requestRecord.requestDetailModel.traceId);
            return;
        }

        // When needReturn is set, only the first call reports. The flag set just below makes every
        // later call for the same detail model return here.
        if (requestRecord.requestDetailModel.needReturn && requestRecord.requestDetailModel.needReturnReported) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s,ignore this reportCMTV,because needReturn",
                    requestRecord.requestDetailModel.traceId);
            return;
        }

        if (requestRecord.requestDetailModel.needReturn) {
            requestRecord.requestDetailModel.needReturnReported = true;
        }

        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> reportDatas = new HashMap<>();
        HashMap<String, Long> reportLongDatas = new HashMap<>();
        String chiruOrg = !TextUtils.isEmpty(requestRecord.requestDetailModel.chiruOrg) ? requestRecord.requestDetailModel.chiruOrg
                : "-";
        // The timeout is "-" when the record has no traceId or the chosen timeout is not positive.
        // Quick-callback requests use the qc timeout and others use the hc timeout, for example
        // qcCustomTimeout 3000 gives "3000".
        String customTimeout = !TextUtils.isEmpty(requestRecord.traceId) ? !requestRecord.requestDetailModel.isQuickCallback ? (
                requestRecord.requestDetailModel.hcCustomTimeout > 0 ? String.valueOf(requestRecord.requestDetailModel.hcCustomTimeout) : "-")
                : (requestRecord.requestDetailModel.qcCustomTimeout > 0
                        ? String.valueOf(requestRecord.requestDetailModel.qcCustomTimeout) : "-") : "-";
        // A verify-auth retry is still reported, but with v_validReport 0, so it can be told apart
        // from a first attempt.
        int validReport = requestRecord.requestDetailModel.verifyAuthRetry ? 0 : 1;

        // These two are written back to the detail model before the channel branches run, because
        // the pnet and okhttp branches read foreground and netType from the model.
        requestRecord.requestDetailModel.foreground = isForeground3() ? "1" : "0";
        requestRecord.requestDetailModel.netType = getNetworkType();

        boolean isFromH5 = SafeCollections.safeEquals("android_h5", (Object) requestRecord.requestDetailModel.source);

        // Each gap and cost below is 0 unless both of its timestamps are positive, so a step that
        // never ran reports 0 and not a huge negative value. For example, startTime 1000 and
        // endTime 1350 give totalCost 350.
        long hcCallbackGap = requestRecord.requestDetailModel.hcCallbackEndTime > 0 && requestRecord.requestDetailModel.hcCallbackStartTime > 0 ? (requestRecord.requestDetailModel.hcCallbackEndTime
                - requestRecord.requestDetailModel.hcCallbackStartTime) : 0;
        long qcCallbackGap = requestRecord.requestDetailModel.qcCallbackEndTime > 0 && requestRecord.requestDetailModel.qcCallbackStartTime > 0 ? (requestRecord.requestDetailModel.qcCallbackEndTime
                - requestRecord.requestDetailModel.qcCallbackStartTime) : 0;

        long prehandleExecuteGap =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.executeTime > 0 ? requestRecord.requestDetailModel.executeTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long handleRespCallbackGap = (requestRecord.requestDetailModel.isQuickCallback ? qcCallbackGap : hcCallbackGap);

        long callbackCost = requestRecord.requestDetailModel.callbackStartTime > 0 && requestRecord.requestDetailModel.callbackEndTime > 0 ? (requestRecord.requestDetailModel.callbackEndTime
                - requestRecord.requestDetailModel.callbackStartTime) : 0;

        long totalCost =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.endTime > 0 ? requestRecord.requestDetailModel.endTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long prehandleCost =
                requestRecord.requestDetailModel.startTime > 0 && requestRecord.requestDetailModel.prehandleEndTime > 0 ? requestRecord.requestDetailModel.prehandleEndTime - requestRecord.requestDetailModel.startTime
                        : 0;
        long imptotalCost =
                requestRecord.requestDetailModel.prehandleEndTime > 0 && requestRecord.requestDetailModel.impEndTime > 0 ? requestRecord.requestDetailModel.impEndTime - requestRecord.requestDetailModel.prehandleEndTime
                        : 0;
        long handlerespCost =
                requestRecord.requestDetailModel.impEndTime > 0 && requestRecord.requestDetailModel.endTime > 0 ? requestRecord.requestDetailModel.endTime - requestRecord.requestDetailModel.impEndTime
                        : 0;
        long svrCost = finalChannelModel != null ? finalChannelModel.detail.svrCost : 0;
        long jsonCost = !requestRecord.requestDetailModel.isQuickCallback ? requestRecord.requestDetailModel.hcParseJsonCost : requestRecord.requestDetailModel.qcParseJsonCost;
        long networkCost = 0L;

        long wrapSignCost = 0L;
        long antiTokenCost = 0L;
        long wrapSignCount = 0L;
        long antiTokenCount = 0L;

        // Sums the sign and token costs over every valid channel attempt, not just the final one.
        // If the list or an entry throws while being read, the error is logged and the sums keep
        // whatever was added so far.
        try {
            for (ChannelModel channelModel : allChannelModel) {
                if (channelModel == null) {
                    continue;
                }

                if (channelModel.detail != null && channelModel.detail.isValid) {
                    antiTokenCost += channelModel.detail.antiTokenCost;
                    antiTokenCount += channelModel.detail.antiTokenCount;
                    wrapSignCost += channelModel.detail.wrapSignCost;
                    wrapSignCount += channelModel.detail.wrapSignCount;
                }
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "reportApiNew fill wrapsign,antitoken cost error:" + SafeCollections.throwableToString(throwable));
        }

        String errorCode;

        String finalChannelType = "";
        String scheme = "";
        String host = "";
        String foreground = "";
        String netType = "";
        String path = "";
        String vip = "";
        long sendSize = 0L;
        long recvSize = 0L;
        long dnsCost = 0L;
        long sslCost = 0L;
        long tcpCost = 0L;
        String apiHost = "";
        String isMultiSet = "0";
        String cachestatGslb = "0";
        String cachestateHttpdns = "0";
        String ipType = "0";
        String url = "";
        // Each branch below assigns errorCode, and the report fields keep their ""/"0" defaults
        // when a branch cannot fill them.
        if (finalChannelModel != null) {
            if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                finalChannelType = ChannelConstants.ChannelType.titan.getCode();
                requestRecord.requestDetailModel.channelHost = requestRecord.llChannelHost;
                apiHost = requestRecord.llChannelHost;
                // respCode -1 means no response code was recorded, so the final channel's own
                // error code is used instead.
                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                // For this channel type every network value comes from the record's ll fields, not
                // from the channel detail, and the host is llApiHost, not the URL's host.
                vip = requestRecord.llVip;
                svrCost = requestRecord.llSvrCost;
                networkCost = requestRecord.llNetTransfer;
                sendSize = requestRecord.llSendSize;
                recvSize = requestRecord.llRecvSize;
                foreground = requestRecord.llForeground;
                netType = requestRecord.llNet;
                ipType = requestRecord.llIpType;

                try {
                    if (TextUtils.isEmpty(finalChannelModel.detail.url)) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:longlink,traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                    } else {
                        // A malformed URL throws here. The catch below logs it, and scheme, host,
                        // path and url keep their earlier values.
                        URI uri = new URI(finalChannelModel.detail.url);
                        scheme = uri.getScheme();
                        host = requestRecord.llApiHost;
                        path = uri.getPath();
                        url = finalChannelModel.detail.url;
                    }
                } catch (Throwable throwable) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:longlink,traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                            SafeCollections.throwableToString(throwable));
                }

                isMultiSet = requestRecord.llIsMultiSet;
                cachestatGslb = requestRecord.llCacheStateGslb;
                cachestateHttpdns = requestRecord.llCacheStateHttpDns;
            } else if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                finalChannelType = ChannelConstants.ChannelType.pnet.getCode();
                // The pnet label is taken to mean the detail is a PnetChannelDetailModel. Only the
                // last pnet item is used for the costs.
                PnetDetailModel pnetDetailModel = ((PnetChannelDetailModel) (finalChannelModel.detail)).pnetDetailModel;
                PnetDetailModelItem pnetDetailModelItem = pnetDetailModel != null ? pnetDetailModel.getLastPnetDetailModel() : null;

                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                // svrCost must be set before the network cost below, which subtracts it.
                svrCost = finalChannelModel.detail.svrCost;

                isMultiSet = finalChannelModel.detail.isMultiSet;
                cachestatGslb = finalChannelModel.detail.cacheStateGslb;
                cachestateHttpdns = finalChannelModel.detail.cacheStateHttpDns;

                if (pnetDetailModelItem != null) {
                    // Network transfer is the connection total minus its setup phases and server
                    // time. For example, connTotal 500, dns 30, tls 50, tcp 40 and svr 200 give
                    // 180. The result can be negative if the parts exceed the total.
                    networkCost = pnetDetailModelItem.connTotal - pnetDetailModelItem.dnsCost
                            - pnetDetailModelItem.tlsCost - pnetDetailModelItem.tcpCost - svrCost;
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_nettransfer", networkCost);
                    dnsCost = pnetDetailModelItem.dnsCost;
                    sslCost = pnetDetailModelItem.tlsCost;
                    tcpCost = pnetDetailModelItem.tcpCost;
                    vip = pnetDetailModelItem.ip;
                    sendSize = pnetDetailModelItem.sendSize;
                    recvSize = pnetDetailModelItem.recvSize;
                    netType = requestRecord.requestDetailModel.netType;
                    // Foreground is "1" only when both the channel and the request saw foreground.
                    // Any other value, including null, gives "0".
                    foreground =
                            (TextUtils.equals("1", finalChannelModel.detail.foreground) && TextUtils.equals("1", requestRecord.requestDetailModel.foreground))
                                    ? "1" : "0";
                    ipType = intToString(pnetDetailModelItem.dnsType);

                    try {
                        if (TextUtils.isEmpty(pnetDetailModelItem.url)) {
                            Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                        } else {
                            URI uri = new URI(pnetDetailModelItem.url);
                            scheme = uri.getScheme();
                            host = uri.getHost();
                            path = uri.getPath();
                            url = pnetDetailModelItem.url;
                            apiHost = TextUtils.isEmpty(finalChannelModel.detail.apiHost) ? "" : finalChannelModel.detail.apiHost;
                        }
                    } catch (Throwable throwable) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                                SafeCollections.throwableToString(throwable));
                    }
                }
            } else if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.okhttp.getLabel()) || TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                // enhanceNet shares the okhttp handling and differs only in the reported channel
                // code.
                String s = ChannelConstants.ChannelType.okhttp.getCode();
                if (TextUtils.equals(finalChannelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                    s = ChannelConstants.ChannelType.enhanceNet.getCode();
                }
                finalChannelType = s;
                String requestUrl = finalChannelModel.detail.url;
                OkhttpItemModel okhttpItemModel = ((OkhttpChannelDetailModel) (finalChannelModel.detail)).getItemModel();

                if (okhttpItemModel != null) {
                    long threadStartCost = 0L;
                    if (okhttpItemModel.dnsEndTime > 0 && okhttpItemModel.dnsStartTime > 0) {
                        dnsCost = okhttpItemModel.dnsEndTime - okhttpItemModel.dnsStartTime;
                    }

                    if (okhttpItemModel.tcpEndTime > 0 && okhttpItemModel.tcpStartTime > 0) {
                        tcpCost = okhttpItemModel.tcpEndTime - okhttpItemModel.tcpStartTime;
                    }
                    if (okhttpItemModel.connectEndTime > 0 && okhttpItemModel.connectStartTime > 0) {
                        // The SSL cost is the connect span minus the TCP part. If a secure-connect
                        // end time exists, the next check overrides this with it. For example,
                        // connectStart 100, secureConnectEnd 260 and tcpCost 60 give 100.
                        sslCost = okhttpItemModel.connectEndTime - okhttpItemModel.connectStartTime - tcpCost;
                    }

                    if (okhttpItemModel.secureConnectEndTime > 0 && okhttpItemModel.connectStartTime > 0) {
                        sslCost = okhttpItemModel.secureConnectEndTime - okhttpItemModel.connectStartTime - tcpCost;
                    }

                    if (okhttpItemModel.sendBodyEndTime > 0 && okhttpItemModel.sendBodyStartTime > 0) {
                        threadStartCost = okhttpItemModel.sendBodyEndTime - okhttpItemModel.sendBodyStartTime;
                    }

                    // The send cost is the body send time plus the header send time, with each
                    // part counted only when both of its timestamps are set.
                    long sendCost = threadStartCost;

                    if (okhttpItemModel.sendHeaderEndTime > 0 && okhttpItemModel.sendHeaderStartTime > 0) {
                        sendCost += okhttpItemModel.sendHeaderEndTime - okhttpItemModel.sendHeaderStartTime;
                    }

                    long recvCost = 0L;
                    if (okhttpItemModel.recvEndTime > 0 && okhttpItemModel.recvStartTime > 0) {
                        recvCost = okhttpItemModel.recvEndTime - okhttpItemModel.recvStartTime;
                    }

                    long transferCost = 0L;
                    if (okhttpItemModel.transferEndTime > 0 && okhttpItemModel.transferStartTime > 0) {
                        transferCost = okhttpItemModel.transferEndTime - okhttpItemModel.transferStartTime;
                    }
                    // These keys carry the channel's reportKeyPrefix, so several channels' values
                    // can sit in one map without clashing.
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_send", sendCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_recv", recvCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_transfer", transferCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_dns", dnsCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_tcp", tcpCost);
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_ssl", sslCost);
                }
                // Set before the network cost is computed further down, which subtracts svrCost.
                svrCost = finalChannelModel.detail.svrCost;
                errorCode = requestRecord.requestDetailModel.respCode != -1 ? requestRecord.requestDetailModel.respCode + ""
                        : (finalChannelModel.detail.errorCode + "");

                isMultiSet = finalChannelModel.detail.isMultiSet;
                cachestatGslb = finalChannelModel.detail.cacheStateGslb;
                cachestateHttpdns = finalChannelModel.detail.cacheStateHttpDns;

                if (okhttpItemModel != null) {
                    vip = okhttpItemModel.vip;
                    sendSize = okhttpItemModel.sendSize;
                    recvSize = okhttpItemModel.recvSize;
                    foreground =
                            (TextUtils.equals("1", finalChannelModel.detail.foreground) && TextUtils.equals("1", requestRecord.requestDetailModel.foreground))
                                    ? "1" : "0";
                    netType = requestRecord.requestDetailModel.netType;
                    ipType = mapLegacyNetCode(okhttpItemModel.ipType);

                    long wholeTransferCost = 0L;
                    if (finalChannelModel.detail.startTime > 0 && finalChannelModel.detail.responseTime > 0) {
                        wholeTransferCost = finalChannelModel.detail.endTime - finalChannelModel.detail.startTime;
                    }
                    // What is left of the whole transfer after DNS, TCP, SSL and server time. For
                    // example, 800 - 20 - 40 - 60 - 300 gives 380. It is negative when the parts
                    // exceed the whole.
                    networkCost = wholeTransferCost - dnsCost - tcpCost - sslCost - svrCost;
                    SafeCollections.put(reportLongDatas, finalChannelModel.detail.reportKeyPrefix + "v_nettransfer", networkCost);

                    try {
                        if (TextUtils.isEmpty(requestUrl)) {
                            Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s t_url is null", requestRecord.requestDetailModel.traceId);
                        } else {
                            URI uri = new URI(requestUrl);
                            scheme = uri.getScheme();
                            host = uri.getHost();
                            path = uri.getPath();
                            url = requestUrl;
                            apiHost = TextUtils.isEmpty(finalChannelModel.detail.apiHost) ? "" : finalChannelModel.detail.apiHost;
                        }
                    } catch (Throwable throwable) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                                SafeCollections.throwableToString(throwable));
                    }
                }
            } else {
                // For an unrecognised channel type, respCode is reported as is, so "-1" can
                // appear, and apiHost stays "".
                errorCode = requestRecord.requestDetailModel.respCode + "";
                try {
                    if (TextUtils.isEmpty(requestRecord.requestDetailModel.url)) {
                        Logger2.error("RequestTimeCostMonitor", "reportApiNew:channelType:%s, reportCMTV:traceId:%s f_url is null",
                                finalChannelModel.detail.channelType, requestRecord.requestDetailModel.traceId);
                    } else {
                        URI uri = new URI(requestRecord.requestDetailModel.url);
                        scheme = uri.getScheme();
                        host = uri.getHost();
                        path = uri.getPath();
                        url = requestRecord.requestDetailModel.url;
                    }
                } catch (Throwable throwable) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                            SafeCollections.throwableToString(throwable));
                }
                Logger2.info("RequestTimeCostMonitor", "reportApiNew:cannot find valid channelType:%s, path:%s",
                        finalChannelModel.detail.channelType, path);
                finalChannelType = "unknown";
            }
        } else {
            errorCode = requestRecord.requestDetailModel.respCode + "";
            try {
                if (TextUtils.isEmpty(requestRecord.requestDetailModel.url)) {
                    Logger2.error("RequestTimeCostMonitor", "reportApiNew:channelType:unknown, reportCMTV:traceId:%s f_url is null",
                            requestRecord.requestDetailModel.traceId);
                } else {
                    URI uri = new URI(requestRecord.requestDetailModel.url);
                    scheme = uri.getScheme();
                    host = uri.getHost();
                    path = uri.getPath();
                    url = requestRecord.requestDetailModel.url;
                }
            } catch (Throwable throwable) {
                Logger2.error("RequestTimeCostMonitor", "reportApiNew:traceId:%s throwable:%s", requestRecord.requestDetailModel.traceId,
                        SafeCollections.throwableToString(throwable));
            }
            Logger2.info("RequestTimeCostMonitor", "reportApiNew:cannot find validfinalChannelModel:%s",
                    requestRecord.requestDetailModel.traceId);
            finalChannelType = "unknown";
        }

        // sChannelType ends up as the channels string of the last non-null detail in the list,
        // whether or not that attempt was valid.
        Iterator<ChannelModel> iter = SafeCollections.iterator(allChannelModel);
        String sChannelType = "unknown";
        // One bit per channel type tried, stored in an 8-bit string. Titan is bit 7, pnet bit 6,
        // okhttp bit 5 and enhanceNet bit 4, and the low four bits stay 0. For example, titan plus
        // okhttp gives "10100000".
        final int CHANNEL_TYPE_BITS = 8;
        int bitValue = 0;
        while (iter.hasNext()) {
            ChannelModel channelModel = iter.next();
            if (channelModel != null && channelModel.detail != null) {
                sChannelType = channelModel.detail.channels;
            }

            // Invalid or null attempts add no fields and set no bit.
            if (channelModel == null || channelModel.detail == null || !channelModel.detail.isValid) {
                continue;
            }

            if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                fillLongLinkInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 1));// 第7位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                fillPnetInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 2));// 第6位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.okhttp.getLabel())) {
                fillOkhttpInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 3));// 第5位设置为1
            } else if (TextUtils.equals(channelModel.detail.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                fillOkhttpInfo(tags, reportDatas, reportLongDatas, requestRecord, channelModel.detail);

                bitValue |= (1 << (CHANNEL_TYPE_BITS - 4));// 第4位设置为1
            }
        }

        // Writes the bits from high to low, so the string is always exactly 8 characters.
        StringBuilder binary = new StringBuilder();
        for (int i = CHANNEL_TYPE_BITS - 1; i >= 0; i--) {
            if ((bitValue & (1 << i)) == 0) {
                binary.append("0");
            } else {
                binary.append("1");
            }
        }

        SafeCollections.put(reportDatas, "f_from_h5", isFromH5 ? "1" : "0");
        SafeCollections.put(reportDatas, "f_channels", sChannelType);
        SafeCollections.put(tags, "t_channel_types", binary.toString());
        SafeCollections.put(tags, "t_final_channel", finalChannelType);
        SafeCollections.put(tags, "t_error", errorCode);
        SafeCollections.put(tags, "t_scheme", scheme);
        SafeCollections.put(tags, "t_host", host);
        SafeCollections.put(tags, "t_foreground", foreground);
        SafeCollections.put(tags, "t_net", netType);
        SafeCollections.put(tags, "t_iptype", ipType);
        // The extra tags go in after the fixed tags, so any extra tag with the same key replaces
        // the fixed value.
        try {
            if (requestRecord.requestDetailModel.extraTags != null && !requestRecord.requestDetailModel.extraTags.isEmpty()) {
                tags.putAll(requestRecord.requestDetailModel.extraTags);
            }
        } catch (Throwable throwable) {
            Logger2.info("RequestTimeCostMonitor", "putall error:" + SafeCollections.throwableToString(throwable));
        }

        // t_ipv6 is "1" for an IPv6 VIP, "0" for IPv4, and "-" when the VIP is empty or neither.
        if (!TextUtils.isEmpty(vip)) {
            if (IpAddressUtils.isIpv6Address(vip)) {
                SafeCollections.put(tags, "t_ipv6", "1");
            } else if (IpAddressUtils.isIpv4Address(vip)) {
                SafeCollections.put(tags, "t_ipv6", "0");
            } else {
                SafeCollections.put(tags, "t_ipv6", "-");
            }
        } else {
            SafeCollections.put(tags, "t_ipv6", "-");
        }

        SafeCollections.put(reportDatas, "f_custom_timeout", customTimeout);
        SafeCollections.put(reportDatas, "f_chiru_org", chiruOrg);
        SafeCollections.put(reportDatas, "f_channel_host", apiHost);

        SafeCollections.put(reportDatas, "f_method", requestRecord.requestDetailModel.method);
        SafeCollections.put(reportDatas, "f_callback_on_main",
                String.valueOf(requestRecord.requestDetailModel.isQuickCallback ? requestRecord.requestDetailModel.qcCallbackOnMain : requestRecord.requestDetailModel.hcCallbackOnMain));
        SafeCollections.put(reportDatas, "f_path", path);
        SafeCollections.put(reportDatas, "f_url", url);
        SafeCollections.put(reportDatas, "f_vip", vip);
        SafeCollections.put(reportDatas, "f_ismultiset", isMultiSet);
        SafeCollections.put(reportDatas, "f_cachestate_gslb", cachestatGslb);
        SafeCollections.put(reportDatas, "f_cachestate_httpdns", cachestateHttpdns);
        // The order of these merges decides precedence. Extras override the f_ fields put above,
        // and the provider's maps override both extra maps. The v_ fields put after this block
        // override any same keys from here. If one merge throws, the merges after it in this block
        // are skipped.
        try {
            if (requestRecord.requestDetailModel.extraReportDatas != null && !requestRecord.requestDetailModel.extraReportDatas.isEmpty()) {
                reportDatas.putAll(requestRecord.requestDetailModel.extraReportDatas);
            }
            if (requestRecord.requestDetailModel.extraLongDatas != null && !requestRecord.requestDetailModel.extraLongDatas.isEmpty()) {
                reportLongDatas.putAll(requestRecord.requestDetailModel.extraLongDatas);
            }
            if (requestRecord.requestDetailModel.reportDataProvider != null) {
                Pair<HashMap<String, String>, HashMap<String, Long>> pair = requestRecord.requestDetailModel.reportDataProvider.getReportData();
                if (pair.first != null && !pair.first.isEmpty()) {
                    reportDatas.putAll(pair.first);
                }
                if (pair.second != null && !pair.second.isEmpty()) {
                    reportLongDatas.putAll(pair.second);
                }
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "reportApiNew: putall occur error:" + SafeCollections.throwableToString(throwable));
        }

        SafeCollections.put(reportLongDatas, "v_totalcost", totalCost);
        SafeCollections.put(reportLongDatas, "v_prehandle", prehandleCost);
        SafeCollections.put(reportLongDatas, "v_imptotal", imptotalCost);
        SafeCollections.put(reportLongDatas, "v_handleresp", handlerespCost);

        SafeCollections.put(reportLongDatas, "v_prehandle_execute_gap", prehandleExecuteGap);

        SafeCollections.put(reportLongDatas, "v_dns_cost", dnsCost);
        SafeCollections.put(reportLongDatas, "v_ssl_cost", sslCost);
        SafeCollections.put(reportLongDatas, "v_tcp_cost", tcpCost);
        SafeCollections.put(reportLongDatas, "v_handleresp_callback_gap", handleRespCallbackGap);
        SafeCollections.put(reportLongDatas, "v_wrap_sign_cost", wrapSignCost);
        SafeCollections.put(reportLongDatas, "v_wrap_sign_count", wrapSignCount);
        SafeCollections.put(reportLongDatas, "v_antitoken_cost", antiTokenCost);
        SafeCollections.put(reportLongDatas, "v_antitoken_count", antiTokenCount);
        SafeCollections.put(reportLongDatas, "v_svrcost", svrCost);
        SafeCollections.put(reportLongDatas, "v_networkcost", networkCost);
        SafeCollections.put(reportLongDatas, "v_sendsize", sendSize);
        SafeCollections.put(reportLongDatas, "v_recvsize", recvSize);

        SafeCollections.put(reportLongDatas, "v_json_cost", jsonCost);
        SafeCollections.put(reportDatas, "f_bizcode", "" + requestRecord.requestDetailModel.bizCode);
        SafeCollections.put(reportLongDatas, "v_proc_alive_time", requestRecord.requestDetailModel.procAliveTime);

        SafeCollections.put(reportLongDatas, "av_qc_parse_json_cost", requestRecord.requestDetailModel.qcParseJsonCost);
        SafeCollections.put(reportLongDatas, "av_hc_parse_json_cost", requestRecord.requestDetailModel.hcParseJsonCost);
        SafeCollections.put(reportLongDatas, "av_hc_callback_gap", hcCallbackGap);
        SafeCollections.put(reportLongDatas, "av_qc_callback_gap", qcCallbackGap);
        SafeCollections.put(reportLongDatas, "v_callback_cost", callbackCost);
        SafeCollections.put(reportLongDatas, "v_validReport", Long.valueOf(validReport));

        SafeCollections.put(reportLongDatas, "v_compress_size", requestRecord.requestDetailModel.compressSize);
        SafeCollections.put(reportLongDatas, "v_decompress_size", requestRecord.requestDetailModel.decompressSize);
        SafeCollections.put(reportLongDatas, "v_decompress_cost", requestRecord.requestDetailModel.decompressCost);
        SafeCollections.put(reportDatas, "f_resp_content_encoding", requestRecord.requestDetailModel.respContentEncoding);
        SafeCollections.put(reportDatas, "af_exception_msg", requestRecord.requestDetailModel.exceptionMsg);
        SafeCollections.put(reportDatas, "af_need_return", String.valueOf(requestRecord.requestDetailModel.needReturn));
        SafeCollections.put(reportDatas, "af_resp_code", String.valueOf(requestRecord.requestDetailModel.respCode));
        SafeCollections.put(reportDatas, "af_verify_auth_retry", String.valueOf(requestRecord.requestDetailModel.verifyAuthRetry));
        SafeCollections.put(reportDatas, "af_is_preheating_scene", String.valueOf(requestRecord.requestDetailModel.isPreheatingScene));
        SafeCollections.put(reportDatas, "af_is_valid_preheating", String.valueOf(requestRecord.requestDetailModel.isValidPreheating));
        SafeCollections.put(reportDatas, "af_parse_type", requestRecord.requestDetailModel.parseType != null ? requestRecord.requestDetailModel.parseType : "");

        // Requests taking at most 70000 go to the normal API group, where they are also dispatched
        // and, if enabled, reported once per channel. Longer ones go only to the bad-case group.
        if (totalCost <= 70000L) {
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().apiGroupId)
                    .setTags(tags)
                    .setLongFields(reportLongDatas)
                    .setExtras(reportDatas)
                    .build();

            EventTracker.getInstance().reportCustom(customReportParams);
            HashMap<String, String> pushRdsMap = new HashMap<>();
            SafeCollections.put(pushRdsMap, "url", url);
            SafeCollections.put(pushRdsMap, "newStyle", "true");
            RequestMonitorHolder.getHelper().dispatchReportInfo(tags, reportDatas, reportLongDatas, pushRdsMap);
            // Every non-null channel attempt is reported, including invalid ones and ones with a
            // null detail.
            if (RequestMonitorHolder.getHelper().enableReportApi()) {
                Iterator<ChannelModel> iterator = SafeCollections.iterator(allChannelModel);
                while (iterator.hasNext()) {
                    ChannelModel channelModel = iterator.next();
                    if (channelModel != null) {
                        reportApi(requestRecord, channelModel.requestInfo, channelModel.detail, isFromH5);
                    }
                }
            }
        } else {
            Logger2.error("RequestTimeCostMonitor", "reportNewApi:%s to bad case group", requestRecord.traceId);
            CustomReportParams customReportParams = new CustomReportParams.Builder()
                    .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId)
                    .setTags(tags)
                    .setExtras(reportDatas)
                    .setLongFields(reportLongDatas)
                    .build();

            EventTracker.getInstance().reportCustom(customReportParams);
        }

        // A crash in the request or in its callback suppresses the API error report entirely.
        boolean isCrash = requestRecord.requestDetailModel.isCrash || requestRecord.requestDetailModel.isCallbackCrash;
        int bizCode = requestRecord.requestDetailModel.bizCode;

        // errorCode is parsed back to an int here, so a non-numeric or empty code reaches the
        // check as whatever NumberParser returns for it.
        if (!isCrash
                && RequestMonitorHolder.getHelper().enableApiErrorReport(NumberParser.toInt(errorCode), bizCode, url)) {
            // reportDatas is merged after tags, so on a shared key the report-data value wins in
            // the error extras.
            Map<String, String> exTags = new HashMap<>();
            exTags.putAll(tags);
            exTags.putAll(reportDatas);

            int finalBizCode = bizCode;
            if (bizCode == 0) { // 如果业务错误码为0，使用网络错误码
                finalBizCode = NumberParser.toInt(errorCode);
            }
            ErrorReportParams errorReportParam = new ErrorReportParams.Builder()
                    .setType(ErrorReportParams.ErrorType.API_ERROR)
                    .setErrorCode(finalBizCode)
                    .setExtras(exTags) // tag参数
                    .setLongFields(reportLongDatas) // long参数
                    .setUrl(normalizeHost(url))
                    .setHttpMethod(requestRecord.requestDetailModel.method)
                    .build();
            EventTracker.getInstance().reportError(errorReportParam);
        }

        // Reports taking at least loggerTotalCostLimit are logged at info, and faster ones only at
        // debug. pendingRecords is read here only for its size.
        if (totalCost >= loggerTotalCostLimit) {
            Logger2.info("RequestTimeCostMonitor", "reportApiNew->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", requestRecord.traceId, pendingRecords.size(), tags.toString(),
                    reportDatas.toString(), reportLongDatas.toString());
        } else {
            Logger2.debug("RequestTimeCostMonitor", "reportApiNew->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", requestRecord.traceId, pendingRecords.size(), tags.toString(),
                    reportDatas.toString(), reportLongDatas.toString());
        }
    }

}
