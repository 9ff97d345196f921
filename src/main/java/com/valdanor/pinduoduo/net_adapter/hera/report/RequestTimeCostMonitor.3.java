package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.text.TextUtils;
import android.util.Pair;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtil;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_base.hera.utils.IpUtils;
import com.valdanor.pinduoduo.net_interface.hera.DualNetworkEnhanceManager;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This collects the timing and network details of a finished request and reports them as monitor
 * events.
 */
public class RequestTimeCostMonitor {

    /**
     * This is the totalCost threshold at or above which the model detail is attached and the
     * summary is logged at info level.
     */
    private long loggerTotalCostLimit = 1000L;

    public long lastReportTime = 0L;

    public String lastTraceId = "";

    /**
     * In this method it is only read for its size, which appears in the logs.
     */
    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<>();

    private Set<String> enableMonitorApiPaths = new HashSet<>();

    /**
     * This builds the tags, string extras and long fields for one finished request and reports
     * them. It sends to the main or bad-case group, optionally to the path group, as API reports,
     * and as an API error report. It returns early when monitoring is off, when data or its model
     * is null, when reporting is disabled for the model, or when a needReturn record was already
     * reported.
     */
    private void reportCmtv(final RequestRecord data) {
        if (!RequestMonitorHolder.getHelper().openMonitor() || data == null
                || data.requestDetailModel == null) {
            return;
        }
        if (!data.requestDetailModel.enableReport) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV", data.requestDetailModel.traceId);
            return;
        }

        // A record flagged needReturn is reported at most once. The flag is set before any of the
        // maps are built, so a second call for the same model returns here even if the first call
        // failed partway through.
        if (data.requestDetailModel.needReturn && data.requestDetailModel.needReturnReported) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s,ignore this reportCMTV,because needReturn", data.requestDetailModel.traceId);
            return;
        }

        if (data.requestDetailModel.needReturn) {
            data.requestDetailModel.needReturnReported = true;
        }

        HashMap<String, String> pmmTags = new HashMap<>();
        HashMap<String, String> pmmExtras = new HashMap<>();
        HashMap<String, Long> pmmLongData = new HashMap<>();

        // "-" stands for a missing chiruOrg.
        String chiruOrg = !TextUtils.isEmpty(data.requestDetailModel.chiruOrg) ? data.requestDetailModel.chiruOrg : "-";
        String customTimeout = "-";
        // A custom timeout is only taken when the record has a traceId. The quick-call timeout is
        // used for quick calls, the regular one otherwise. A value that is not positive leaves
        // "-".
        if (!TextUtils.isEmpty(data.traceId)) {
            if (!data.requestDetailModel.isQuickCall) {
                if (data.requestDetailModel.customTimeout > 0) {
                    customTimeout = String.valueOf(data.requestDetailModel.customTimeout);
                }
            } else {
                if (data.requestDetailModel.quickCallCustomTimeout > 0) {
                    customTimeout = String.valueOf(data.requestDetailModel.quickCallCustomTimeout);
                }
            }
        }
        boolean isRetry = data.requestDetailModel.verifyAuthRetry;
        // A request retried to verify auth is reported with v_validReport 0, and any other request
        // with 1.
        long validReport = (isRetry == true ? 0 : 1);

        RequestDetail.RetryDetailModel retryDetail = data.requestDetailModel.getLastRetryDetail();
        PnetDetailModelItem pnetDetailModelItem = data.requestDetailModel.pnetDetailModel != null ? data.requestDetailModel.pnetDetailModel.getLastItem() : null;

        // With useCurrentEndState, the end state is the app's state at report time. Otherwise the
        // last pnet item supplies both the start and the end state. With neither, the values
        // already on the model stay as they are.
        if (data.requestDetailModel.useCurrentEndState) {
            data.requestDetailModel.endForeground = isForeground3() ? "1" : "0";
            data.requestDetailModel.endNet = getNetworkType();
        } else if (pnetDetailModelItem != null) {
            data.requestDetailModel.endForeground = pnetDetailModelItem.endForeground ? "1" : "0";
            data.requestDetailModel.endNet = getNetworkName(pnetDetailModelItem.endNettype);

            data.requestDetailModel.startForeground = pnetDetailModelItem.startForeground ? "1" : "0";
            data.requestDetailModel.startNet = getNetworkName(pnetDetailModelItem.startNettype);
        }

        long callback2UiDuration;
        long entryAndHandleRespGap = 0l;
        // Each duration in this method is only computed when both of its timestamps are positive,
        // so a missing timestamp gives 0 rather than a value measured from the epoch. For example,
        // callback 1500 and handleResp 1200 give 300.
        if (data.requestDetailModel.hcCallbackTime > 0 && data.requestDetailModel.hcHandleRespTime > 0) {
            entryAndHandleRespGap = data.requestDetailModel.hcCallbackTime - data.requestDetailModel.hcHandleRespTime;
        }

        long quickCallHandleRespGap = 0L;
        if (data.requestDetailModel.qcCallbackTime > 0 && data.requestDetailModel.qcHandleRespTime > 0) {
            quickCallHandleRespGap = data.requestDetailModel.qcCallbackTime - data.requestDetailModel.qcHandleRespTime;
        }

        long pnetHandleRespGap = 0L;
        if (data.requestDetailModel.pnetCallbackTime > 0 && data.requestDetailModel.pnetHandleRespTime > 0) {
            pnetHandleRespGap = data.requestDetailModel.pnetCallbackTime - data.requestDetailModel.pnetHandleRespTime;
        }

        long prehandleExecuteGap = 0L;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.executeTime > 0) {
            prehandleExecuteGap = data.requestDetailModel.executeTime - data.requestDetailModel.startTime;
        }

        if (!data.requestDetailModel.isQuickCall) {
            callback2UiDuration = entryAndHandleRespGap;
        } else {
            callback2UiDuration = quickCallHandleRespGap;
        }

        if (data.requestDetailModel.isQuickCall) {
            callback2UiDuration = quickCallHandleRespGap;
        }

        long entryJsonTime = 0l;
        if (data.requestDetailModel.callbackStartTime > 0 && data.requestDetailModel.callbackEndTime > 0) {
            entryJsonTime = data.requestDetailModel.callbackEndTime - data.requestDetailModel.callbackStartTime;
        }

        // The JSON parse cost is read from the quick-call or the regular path, to match
        // isQuickCall.
        long jsonTime = data.requestDetailModel.isQuickCall ? data.requestDetailModel.qcParseJsonCost : data.requestDetailModel.hcParseJsonCost;

        // totalCost runs from startTime to finishTime. It decides both whether modelDetail is
        // attached and the log level.
        long totalCost = 0;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.finishTime > 0) {
            totalCost = data.requestDetailModel.finishTime - data.requestDetailModel.startTime;
        }

        long prehandle = 0;
        if (data.requestDetailModel.startTime > 0 && data.requestDetailModel.preHandleEndTime > 0) {
            prehandle = data.requestDetailModel.preHandleEndTime - data.requestDetailModel.startTime;
        }
        long _wrapSignCost = 0;
        long _antitoken_cost = 0;

        long llTotalCost = 0;
        long llPrecheckCost = 0;
        long llImpTotalCost = 0;
        long llOnTaskEndCost = 0;
        long llCheckResultCost = 0;
        long slTotalCost = 0;
        long slPrecheckCost = 0;
        long llToSlCost = 0;

        // The value is also stored on the record, because the long-link branch and the second
        // v_LL_totalcost entry read it from there.
        if (data.requestDetailModel.llStartTime > 0 && data.requestDetailModel.llEndTime > 0) {
            llTotalCost = data.requestDetailModel.llEndTime - data.requestDetailModel.llStartTime;
            data.llTotalCost = llTotalCost;
        }

        if (data.requestDetailModel.llStartTime > 0 && data.requestDetailModel.llPrecheckEndTime > 0) {
            llPrecheckCost = data.requestDetailModel.llPrecheckEndTime - data.requestDetailModel.llStartTime;
        }

        if (data.requestDetailModel.llImpStartTime > 0 && data.requestDetailModel.llImpEndTime > 0) {
            llImpTotalCost = data.requestDetailModel.llImpEndTime - data.requestDetailModel.llImpStartTime;
        }

        if (data.requestDetailModel.llTaskEndTime > 0 && data.requestDetailModel.llImpEndTime > 0) {
            llOnTaskEndCost = data.requestDetailModel.llTaskEndTime - data.requestDetailModel.llImpEndTime;
        }

        if (data.requestDetailModel.llTaskEndTime > 0 && data.requestDetailModel.llEndTime > 0) {
            llCheckResultCost = data.requestDetailModel.llEndTime - data.requestDetailModel.llTaskEndTime;
        }

        if (data.requestDetailModel.slStartTime > 0 && data.requestDetailModel.slEndTime > 0) {
            slTotalCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slStartTime;
        }

        if (data.requestDetailModel.slStartTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
            slPrecheckCost = data.requestDetailModel.slPrecheckEndTime - data.requestDetailModel.slStartTime;
        }

        // This is the gap between the end of the long-link attempt and the start of the short-link
        // attempt. It is only non-zero when both ran.
        if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.slStartTime > 0) {
            llToSlCost = data.requestDetailModel.slStartTime - data.requestDetailModel.llEndTime;
        }

        long wrapSignCount = 0;
        long antitoken_count = 0;

        // If anything here throws, the costs and counts keep whatever was summed so far, and the
        // report still goes out.
        try {
            _antitoken_cost = data.requestDetailModel.extraAntiTokenCost + data.requestDetailModel.antiTokenCost;
            _wrapSignCost = data.requestDetailModel.extraWrapSignCost + data.requestDetailModel.wrapSignCost;

            // Each retry adds its own costs, and adds one to a count when it used that step. The
            // main and extra flags each add one more. For example, two retries that both used
            // wrapSign, plus wrapSignUsed on the model, give a count of 3.
            if (data.requestDetailModel.retryDetails != null && data.requestDetailModel.retryDetails.size() > 0) {

                for (RequestDetail.RetryDetailModel wrapSignRetryDetail : data.requestDetailModel.retryDetails) {
                    if (wrapSignRetryDetail != null) {
                        _antitoken_cost += wrapSignRetryDetail.antiTokenCost;
                        _wrapSignCost += wrapSignRetryDetail.wrapSignCost;
                        if (wrapSignRetryDetail.antiTokenUsed) {
                            antitoken_count++;
                        }
                        if (wrapSignRetryDetail.wrapSignUsed) {
                            wrapSignCount++;
                        }
                    }
                }
            }

            if (data.requestDetailModel.antiTokenUsed) {
                antitoken_count++;
            }
            if (data.requestDetailModel.extraAntiTokenUsed) {
                antitoken_count++;
            }
            if (data.requestDetailModel.wrapSignUsed) {
                wrapSignCount++;
            }
            if (data.requestDetailModel.extraWrapSignUsed) {
                wrapSignCount++;
            }
        } catch (Throwable throwable) {
            Logger.error("RequestTimeCostMonitor", "fill wrapsign,antitoken cost error:" + SafeCollections.getStackTraceString(throwable));
        }

        // 短链接各阶段耗时: 来自重试明细或 pnet 明细
        int slErrorCode;
        long _dnsTime;
        long _sendTime;
        long _recvTime;
        long _transferTime;
        long _connTotal;
        long _sslTime;
        long _tcpTime;
        boolean realUseDualNetworkEnhance;
        // The last retry detail takes priority over the last pnet item. With neither present,
        // every short-link timing is 0 and the error code is 0.
        if (retryDetail != null) {
            // A retry error code of 0 falls back to the model's bizCode.
            slErrorCode = retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode;
            _dnsTime = 0L;
            if (retryDetail.dnsEndTime > 0 && retryDetail.dnsStartTime > 0) {
                _dnsTime = retryDetail.dnsEndTime - retryDetail.dnsStartTime;
            }
            long sendBodyTime = 0L;
            if (retryDetail.sendBodyEndTime > 0 && retryDetail.sendBodyStartTime > 0) {
                sendBodyTime = retryDetail.sendBodyEndTime - retryDetail.sendBodyStartTime;
            }
            long sendHeaderTime = retryDetail.sendHeaderEndTime > 0 && retryDetail.sendHeaderStartTime > 0
                    ? retryDetail.sendHeaderEndTime - retryDetail.sendHeaderStartTime : 0L;
            _sendTime = sendHeaderTime + sendBodyTime;
            _recvTime = 0L;
            if (retryDetail.recvEndTime > 0 && retryDetail.recvStartTime > 0) {
                _recvTime = retryDetail.recvEndTime - retryDetail.recvStartTime;
            }
            _transferTime = 0L;
            if (retryDetail.transferEndTime > 0 && retryDetail.transferStartTime > 0) {
                _transferTime = retryDetail.transferEndTime - retryDetail.transferStartTime;
            }
            _sslTime = 0L;
            if (retryDetail.tlsEndTime > 0 && retryDetail.tlsStartTime > 0) {
                _sslTime = retryDetail.tlsEndTime - retryDetail.tlsStartTime;
            }
            long connectTime = 0L;
            if (retryDetail.connectFinishTime > 0 && retryDetail.connectStartTime > 0) {
                // TLS time is taken out of the connect time, so the TCP figure covers only the
                // handshake. For example, connect from 100 to 180 with a TLS time of 50 gives 30.
                connectTime = retryDetail.connectFinishTime - retryDetail.connectStartTime - _sslTime;
            }
            // connectEndTime is preferred when it is present; otherwise the
            // connectFinishTime-based value is used. If neither is available, the TCP time is 0.
            _tcpTime = retryDetail.connectEndTime > 0 && retryDetail.connectStartTime > 0
                    ? retryDetail.connectEndTime - retryDetail.connectStartTime - _sslTime : connectTime;
            realUseDualNetworkEnhance = retryDetail.realUseDualNetworkEnhance;
            // This stays 0 here. The short-link branches below fill it from the retry's
            // networkStart and networkEnd times.
            _connTotal = 0L;
        } else if (pnetDetailModelItem != null) {
            slErrorCode = pnetDetailModelItem.err;
            _dnsTime = pnetDetailModelItem.dnsCost;
            _sendTime = pnetDetailModelItem.sendCost;
            _recvTime = pnetDetailModelItem.recvBodyCost;
            _transferTime = pnetDetailModelItem.transferCost;
            _connTotal = pnetDetailModelItem.connTotal;
            _sslTime = pnetDetailModelItem.tlsCost;
            _tcpTime = pnetDetailModelItem.tcpCost;
            realUseDualNetworkEnhance = pnetDetailModelItem.realUseDualNetworkEnhance;
        } else {
            _dnsTime = 0L;
            _sendTime = 0L;
            _tcpTime = 0L;
            _recvTime = 0L;
            _transferTime = 0L;
            _connTotal = 0L;
            _sslTime = 0L;
            slErrorCode = 0;
            realUseDualNetworkEnhance = false;
        }

        String linkType;
        String retCode;
        String channelHost = "";
        long impTotal = 0;
        long handleRespCost = 0;
        long _sendSize = 0;
        long _recvSize = 0;
        long _netTransfer = 0;
        long port = 0, proxyPort = 0;
        long slImpTotalCost = 0;
        long slCheckResultCost = 0;
        long nativeTotalCost = 0;
        long svrTime = 0;
        long netTime = 0;
        long sslCost = 0;
        long tcpCost = 0;
        long slDnsTime = 0;

        String is_chunked = "0";
        String is_use_proxy = "0";

        String cname = "";
        String httpVersion = "";
        String proxy_type = "";
        String proxy_host = "";
        String is_valid_ip_match = "1";

        String cacheStateGslb = "0";
        String cacheStateHttpDns = "0";

        String url = "";
        String scheme = "";
        String host = "";
        String foreground = "";
        String linkReuse = "0";
        String reuseTls = "0";
        String path = "";
        String ipType = "0";
        String method = "";
        String isMultiSet = "0";
        String vIpAddress = "";
        String netType = "";
        // This stays -1 when no retry detail is present and there is no pnet model, so -1 in
        // av_SL_inner_retry_count means no source was available.
        int innerRetryCount = -1;
        boolean requestSentAndRetry = false;

        // linkType encodes which paths were used: position 0 is long link and position 1 is short
        // link. That gives "0100" for short only, "1000" for long only, "1100" for short after
        // trying long, and "0000" for neither. The API reports below test those positions with
        // charAt.
        if (data.requestDetailModel.useShortLink && !data.requestDetailModel.triedLongLink) {
            linkType = "0100";

            channelHost = data.requestDetailModel.channelHost;
            // A responseCode of -1 means no status code is available. In that case the error comes
            // from the last retry (falling back to bizCode when its code is 0), then from the pnet
            // item, and otherwise is empty.
            if (data.requestDetailModel.responseCode == -1) {
                if (retryDetail != null) {
                    retCode = "" + (retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode);
                } else if (pnetDetailModelItem != null) {
                    retCode = "" + pnetDetailModelItem.err;
                } else {
                    retCode = "";
                }
            } else {
                // Response codes above 50000 are reported negated, so 50001 becomes "-50001".
                // Codes of 50000 or less are reported as they are.
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            if (data.requestDetailModel.preHandleEndTime > 0 && data.requestDetailModel.slEndTime > 0) {
                impTotal = data.requestDetailModel.slEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.slEndTime;
            }

            isMultiSet = data.requestDetailModel.isMultiSet;
            cacheStateGslb = data.requestDetailModel.cacheStateGslb;
            cacheStateHttpDns = data.requestDetailModel.cacheStateHttpDns;

            if (retryDetail != null) {
                vIpAddress = retryDetail.vip;
                svrTime = retryDetail.serverCost;
                _sendSize = retryDetail.sendSize;
                _recvSize = retryDetail.recvSize;

                netType = data.requestDetailModel.endNet;
                // foreground is "1" only when the request both started and ended in the
                // foreground.
                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                ipType = mapLegacyNetCode(retryDetail.ipType);
                // validIptype
                if (!TextUtils.isEmpty(retryDetail.expectedIpType) && !TextUtils.isEmpty(retryDetail.actualIpType) && !TextUtils.equals(retryDetail.expectedIpType, retryDetail.actualIpType)) {
                    // This is set to "0" only when the expected and actual IP types are both
                    // non-empty and differ.
                    is_valid_ip_match = "0";
                }
                // On the retry path, linkReuse becomes "1" on an IP-type mismatch or when the
                // actual IP type is empty.
                if (TextUtils.equals(is_valid_ip_match, "0") || TextUtils.isEmpty(retryDetail.actualIpType)) {
                    linkReuse = "1";
                }
                if (retryDetail.networkEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = retryDetail.networkEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (retryDetail.networkStartTime > 0 && retryDetail.networkEndTime > 0) {
                    _connTotal = retryDetail.networkEndTime - retryDetail.networkStartTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && retryDetail.networkEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - retryDetail.networkEndTime;
                }
                // netTime is the time left after taking DNS, TLS, TCP and server time out of the
                // whole network time. For example, 400 - 20 - 50 - 30 - 200 = 100. It is not
                // clamped, so it goes negative when the parts add up to more than the total.
                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;
                innerRetryCount = retryDetail.innerRetryCount;
                requestSentAndRetry = retryDetail.requestSentAndRetry;

                // If the URL is empty or fails to parse, scheme, host, path and url all stay
                // empty, and the report still goes out.
                try {
                    if (!TextUtils.isEmpty(retryDetail.url)) {
                        URI fullUrl = new URI(retryDetail.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        url = retryDetail.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            } else if (pnetDetailModelItem != null) {
                vIpAddress = pnetDetailModelItem.ip;
                // On the pnet path, the server cost and the native total come from the model
                // rather than from the item. _connTotal comes from the item's connTotal.
                svrTime = data.requestDetailModel.pnetServerCost;
                nativeTotalCost = data.requestDetailModel.pnetNativeTotalCost;
                _sendSize = pnetDetailModelItem.sendSize;
                _recvSize = pnetDetailModelItem.recvSize;

                netType = data.requestDetailModel.endNet;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                ipType = intToString(pnetDetailModelItem.dnsType);
                if (pnetDetailModelItem.isReuseConn) {
                    linkReuse = "1";
                }
                if (pnetDetailModelItem.isReuseTls) {
                    reuseTls = "1";
                }
                if (data.requestDetailModel.slImpEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = data.requestDetailModel.slImpEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.slImpEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slImpEndTime;
                }

                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;

                if (data.requestDetailModel.pnetDetailModel != null) {
                    innerRetryCount = data.requestDetailModel.pnetDetailModel.innerRetryCount;
                    requestSentAndRetry = data.requestDetailModel.pnetDetailModel.requestSentAndRetry;

                }
                try {
                    if (!TextUtils.isEmpty(pnetDetailModelItem.url)) {
                        URI fullUrl = new URI(pnetDetailModelItem.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        method = pnetDetailModelItem.method;
                        cname = pnetDetailModelItem.cname;
                        port = pnetDetailModelItem.port;

                        if (pnetDetailModelItem.isChunked) {
                            is_chunked = "1";
                        }

                        httpVersion = pnetDetailModelItem.httpVersion;

                        if (pnetDetailModelItem.isUseProxy) {
                            is_use_proxy = "1";
                        }
                        proxy_type = pnetDetailModelItem.proxyType;
                        proxy_host = pnetDetailModelItem.proxyHost;
                        proxyPort = pnetDetailModelItem.proxyPort;

                        url = pnetDetailModelItem.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }

            }
            sslCost = _sslTime;
            slDnsTime = _dnsTime;
            tcpCost = _tcpTime;
            _netTransfer = netTime;
        } else if (data.requestDetailModel.useLongLink) {
            linkType = "1000";
            // The record's long-link channel host is copied onto the model before it is reported.
            data.requestDetailModel.llChannelHost = data.llChannelHost;
            channelHost = data.llChannelHost;
            // For long links, a responseCode of -1 takes the error from llRetCode.
            if (data.requestDetailModel.responseCode == -1) {
                retCode = "" + data.llRetCode;
            } else {
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            vIpAddress = data.llVip;
            svrTime = data.llServerCost;
            netTime = data.llNetTransfer;
            _sendSize = data.llSendSize;
            _recvSize = data.llRecvSize;
            foreground = data.llForeground;
            netType = data.llNet;
            ipType = data.llIpType;
            try {
                if (!TextUtils.isEmpty(data.requestDetailModel.llUrl)) {
                    URI fullUrl = new URI(data.requestDetailModel.llUrl);
                    scheme = fullUrl.getScheme();
                    // The host comes from llApiHost rather than from the parsed URL.
                    host = data.llApiHost;
                    path = fullUrl.getPath();
                    url = data.requestDetailModel.llUrl;
                } else {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s t_url is null", data.requestDetailModel.traceId);
                }
            } catch (Throwable throwable) {
                Logger.error("RequestTimeCostMonitor", "reportCMTV:longlink,traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
            }

            // 长链接特殊处理
            if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.preHandleEndTime > 0) {
                impTotal = data.requestDetailModel.llEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.llEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.llEndTime;
            }

            isMultiSet = data.llIsMultiSet;
            cacheStateGslb = data.llCacheStateGslb;
            cacheStateHttpDns = data.llCacheStateHttpDns;
            // The long-link path does not report short-link timings, so these are zeroed for
            // v_SL_* and v_dns_cost. sslCost, tcpCost and slDnsTime keep their 0 defaults.
            llTotalCost = data.llTotalCost = llTotalCost;
            _sendTime = 0;
            _tcpTime = 0;
            _dnsTime = 0;
            _recvTime = 0;
            _sslTime = 0;
        } else if (data.requestDetailModel.useShortLink && data.requestDetailModel.triedLongLink) {
            // This repeats the short-link handling for a request that fell back from long link.
            // Any change to one branch usually needs the same change in the other.
            linkType = "1100";

            channelHost = data.requestDetailModel.channelHost;

            if (data.requestDetailModel.responseCode == -1) {
                if (retryDetail != null) {
                    retCode = "" + (retryDetail.errorCode != 0 ? retryDetail.errorCode : data.requestDetailModel.bizCode);
                } else if (pnetDetailModelItem != null) {
                    retCode = "" + pnetDetailModelItem.err;
                } else {
                    retCode = "";
                }
            } else {
                if (data.requestDetailModel.responseCode > 50000) {
                    retCode = "" + data.requestDetailModel.responseCode * -1;
                } else {
                    retCode = "" + data.requestDetailModel.responseCode;
                }
            }

            if (data.requestDetailModel.preHandleEndTime > 0 && data.requestDetailModel.slEndTime > 0) {
                impTotal = data.requestDetailModel.slEndTime - data.requestDetailModel.preHandleEndTime;
            }

            if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.finishTime > 0) {
                handleRespCost = data.requestDetailModel.finishTime - data.requestDetailModel.slEndTime;
            }

            isMultiSet = data.requestDetailModel.isMultiSet;
            cacheStateGslb = data.requestDetailModel.cacheStateGslb;
            cacheStateHttpDns = data.requestDetailModel.cacheStateHttpDns;

            if (retryDetail != null) {
                vIpAddress = retryDetail.vip;
                svrTime = retryDetail.serverCost;
                _sendSize = retryDetail.sendSize;
                _recvSize = retryDetail.recvSize;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                netType = data.requestDetailModel.endNet;
                ipType = mapLegacyNetCode(retryDetail.ipType);
                // validIptype
                if (!TextUtils.isEmpty(retryDetail.expectedIpType) && !TextUtils.isEmpty(retryDetail.actualIpType) && !TextUtils.equals(retryDetail.expectedIpType, retryDetail.actualIpType)) {
                    is_valid_ip_match = "0";
                }
                if (TextUtils.equals(is_valid_ip_match, "0") || TextUtils.isEmpty(retryDetail.actualIpType)) {
                    linkReuse = "1";
                }
                if (retryDetail.networkEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = retryDetail.networkEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (retryDetail.networkStartTime > 0 && retryDetail.networkEndTime > 0) {
                    _connTotal = retryDetail.networkEndTime - retryDetail.networkStartTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && retryDetail.networkEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - retryDetail.networkEndTime;
                }
                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;
                innerRetryCount = retryDetail.innerRetryCount;
                requestSentAndRetry = retryDetail.requestSentAndRetry;

                try {
                    if (!TextUtils.isEmpty(retryDetail.url)) {
                        URI fullUrl = new URI(retryDetail.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();

                        url = retryDetail.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            } else if (pnetDetailModelItem != null) {
                vIpAddress = pnetDetailModelItem.ip;
                svrTime = data.requestDetailModel.pnetServerCost;
                nativeTotalCost = data.requestDetailModel.pnetNativeTotalCost;
                _sendSize = pnetDetailModelItem.sendSize;
                _recvSize = pnetDetailModelItem.recvSize;

                netType = data.requestDetailModel.endNet;

                if (TextUtils.equals("1", data.requestDetailModel.startForeground) && TextUtils.equals("1", data.requestDetailModel.endForeground)) {
                    foreground = "1";
                } else {
                    foreground = "0";
                }
                ipType = intToString(pnetDetailModelItem.dnsType);
                if (pnetDetailModelItem.isReuseConn) {
                    linkReuse = "1";
                }
                if (pnetDetailModelItem.isReuseTls) {
                    reuseTls = "1";
                }
                if (data.requestDetailModel.slImpEndTime > 0 && data.requestDetailModel.slPrecheckEndTime > 0) {
                    slImpTotalCost = data.requestDetailModel.slImpEndTime - data.requestDetailModel.slPrecheckEndTime;
                }
                if (data.requestDetailModel.slEndTime > 0 && data.requestDetailModel.slImpEndTime > 0) {
                    slCheckResultCost = data.requestDetailModel.slEndTime - data.requestDetailModel.slImpEndTime;
                }

                netTime = _connTotal - _dnsTime - _sslTime - _tcpTime - svrTime;

                if (data.requestDetailModel.pnetDetailModel != null) {
                    innerRetryCount = data.requestDetailModel.pnetDetailModel.innerRetryCount;
                    requestSentAndRetry = data.requestDetailModel.pnetDetailModel.requestSentAndRetry;
                }

                try {
                    if (!TextUtils.isEmpty(pnetDetailModelItem.url)) {
                        URI fullUrl = new URI(pnetDetailModelItem.url);
                        scheme = fullUrl.getScheme();
                        host = fullUrl.getHost();
                        path = fullUrl.getPath();
                        method = pnetDetailModelItem.method;
                        cname = pnetDetailModelItem.cname;

                        port = pnetDetailModelItem.port;

                        if (pnetDetailModelItem.isChunked) {
                            is_chunked = "1";
                        }

                        httpVersion = pnetDetailModelItem.httpVersion;

                        if (pnetDetailModelItem.isUseProxy) {
                            is_use_proxy = "1";
                        }
                        proxy_type = pnetDetailModelItem.proxyType;
                        proxy_host = pnetDetailModelItem.proxyHost;
                        proxyPort = pnetDetailModelItem.proxyPort;

                        url = pnetDetailModelItem.url;
                    } else {
                        Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s t_url is null", data.requestDetailModel.traceId);
                    }
                } catch (Throwable throwable) {
                    Logger.error("RequestTimeCostMonitor", "reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
                }
            }
            sslCost = _sslTime;
            slDnsTime = _dnsTime;
            tcpCost = _tcpTime;
            _netTransfer = netTime;
        } else {
            linkType = "0000";

            retCode = "" + data.requestDetailModel.responseCode;
            try {
                if (!TextUtils.isEmpty(data.requestDetailModel.url)) {
                    URI fullUrl = new URI(data.requestDetailModel.url);
                    scheme = fullUrl.getScheme();
                    host = fullUrl.getHost();
                    path = fullUrl.getPath();
                    url = data.requestDetailModel.url;
                } else {
                    Logger.error("RequestTimeCostMonitor", "linkType:0000 reportCMTV:traceId:%s f_url is null", data.requestDetailModel.traceId);
                }
            } catch (Throwable throwable) {
                Logger.error("RequestTimeCostMonitor", " reportCMTV:traceId:%s throwable:%s", data.requestDetailModel.traceId, SafeCollections.getStackTraceString(throwable));
            }
            Logger.info("RequestTimeCostMonitor", "linktype:0000 path:%s", path);
            // This path keeps the DNS time only in v_SL_dns; v_dns_cost is reported as 0. Unlike
            // the other paths, retCode here is the raw responseCode with no -1 or >50000 handling.
            slDnsTime = _dnsTime;
            _dnsTime = 0;
        }

        SafeCollections.put(pmmTags, "t_linktype", linkType);
        SafeCollections.put(pmmTags, "t_error", retCode);
        SafeCollections.put(pmmTags, "t_scheme", scheme);
        SafeCollections.put(pmmTags, "t_host", host);
        SafeCollections.put(pmmTags, "t_foreground", foreground);
        SafeCollections.put(pmmTags, "t_net", netType);
        SafeCollections.put(pmmTags, "t_iptype", ipType);
        SafeCollections.put(pmmTags, "t_match_enhance_condition", data.requestDetailModel.matchEnhanceCondition);

        // This merge comes after the standard t_* tags, so an extTagMap key with the same name
        // replaces them. It comes before t_ipv6, so t_ipv6 always keeps the value computed here.
        try {
            if (data.requestDetailModel.extTagMap != null && !data.requestDetailModel.extTagMap.isEmpty()) {
                pmmTags.putAll(data.requestDetailModel.extTagMap);
            }
        } catch (Throwable e) {
            Logger.info("RequestTimeCostMonitor", "putall error:" + SafeCollections.getStackTraceString(e));
        }

        // t_ipv6 is "1" for an IPv6 VIP, "0" for IPv4, and "-" when the VIP is empty or neither.
        if (!TextUtils.isEmpty(vIpAddress)) {
            if (IpUtils.isIpv6(vIpAddress)) {
                SafeCollections.put(pmmTags, "t_ipv6", "1");
            } else if (IpUtils.isIpv4(vIpAddress)) {
                SafeCollections.put(pmmTags, "t_ipv6", "0");
            } else {
                SafeCollections.put(pmmTags, "t_ipv6", "-");
            }
        } else {
            SafeCollections.put(pmmTags, "t_ipv6", "-");
        }

        SafeCollections.put(pmmExtras, "f_custom_timeout", customTimeout);
        SafeCollections.put(pmmExtras, "f_chiru_org", chiruOrg);
        SafeCollections.put(pmmExtras, "f_channel_host", channelHost);
        SafeCollections.put(pmmExtras, "f_LL_host", data.llHost);
        SafeCollections.put(pmmExtras, "f_url", url);
        SafeCollections.put(pmmExtras, "f_method", data.requestDetailModel.method);
        SafeCollections.put(pmmExtras, "f_callback_on_main", String.valueOf(data.requestDetailModel.isQuickCall ? data.requestDetailModel.qcCallbackOnMain : data.requestDetailModel.hcCallbackOnMain));
        SafeCollections.put(pmmExtras, "f_SL_pnet", data.requestDetailModel.usePnet ? "1" : "0");
        SafeCollections.put(pmmExtras, "f_path", path);
        SafeCollections.put(pmmExtras, "f_vip", vIpAddress);
        SafeCollections.put(pmmExtras, "f_ismultiset", isMultiSet);
        SafeCollections.put(pmmExtras, "f_cachestate_gslb", cacheStateGslb);
        SafeCollections.put(pmmExtras, "f_cachestate_httpdns", cacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_SL_issyncgslb", data.requestDetailModel.isSyncGslb);
        SafeCollections.put(pmmExtras, "f_enhance_res", data.requestDetailModel.enhanceResult);
        SafeCollections.put(pmmExtras, "f_ip_match", realUseDualNetworkEnhance ? "1" : "0");

        // The merge order is expStringMap, then extStringMap, then the provider data; later maps
        // win on a shared key. The fixed fields put after this point replace any merged key with
        // the same name.
        if (data.expStringMap != null && SafeCollections.size(data.expStringMap) > 0) {
            pmmExtras.putAll(data.expStringMap);
        }

        if (data.expLongMap != null && SafeCollections.size(data.expLongMap) > 0) {
            pmmLongData.putAll(data.expLongMap);
        }

        if (data.requestDetailModel.extStringMap != null && !data.requestDetailModel.extStringMap.isEmpty()) {
            pmmExtras.putAll(data.requestDetailModel.extStringMap);
        }
        if (data.requestDetailModel.extLongMap != null && !data.requestDetailModel.extLongMap.isEmpty()) {
            pmmLongData.putAll(data.requestDetailModel.extLongMap);
        }

        if (data.requestDetailModel.reportDataProvider != null) {
            // The provider must return a non-null Pair. Each side must be a HashMap or null, or
            // the casts below throw and the whole report is lost.
            Pair reportData = data.requestDetailModel.reportDataProvider.getReportData();
            if (reportData.first != null && !((HashMap) reportData.first).isEmpty()) {
                pmmExtras.putAll((Map) reportData.first);
            }
            if (reportData.second != null && !((HashMap) reportData.second).isEmpty()) {
                pmmLongData.putAll((Map) reportData.second);
            }
        }

        SafeCollections.put(pmmLongData, "v_totalcost", Long.valueOf(totalCost));
        SafeCollections.put(pmmLongData, "v_prehandle", Long.valueOf(prehandle));
        SafeCollections.put(pmmLongData, "v_imptotal", Long.valueOf(impTotal));
        SafeCollections.put(pmmLongData, "v_handleresp", Long.valueOf(handleRespCost));
        SafeCollections.put(pmmLongData, "v_prehandle_execute_gap", Long.valueOf(prehandleExecuteGap));
        SafeCollections.put(pmmLongData, "v_dns_cost", Long.valueOf(_dnsTime));
        SafeCollections.put(pmmLongData, "v_ssl_cost", Long.valueOf(sslCost));
        SafeCollections.put(pmmLongData, "v_tcp_cost", Long.valueOf(tcpCost));
        SafeCollections.put(pmmLongData, "v_wrap_sign_cost", Long.valueOf(_wrapSignCost));
        SafeCollections.put(pmmLongData, "v_wrap_sign_count", Long.valueOf(wrapSignCount));
        SafeCollections.put(pmmLongData, "v_antitoken_cost", Long.valueOf(_antitoken_cost));
        SafeCollections.put(pmmLongData, "v_antitoken_count", Long.valueOf(antitoken_count));
        SafeCollections.put(pmmLongData, "v_LL_totalcost", Long.valueOf(llTotalCost));
        SafeCollections.put(pmmLongData, "v_SL_totalcost", Long.valueOf(slTotalCost));
        SafeCollections.put(pmmLongData, "v_handleresp_callback_gap", Long.valueOf(callback2UiDuration));
        SafeCollections.put(pmmLongData, "v_LL_precheck", Long.valueOf(llPrecheckCost));
        SafeCollections.put(pmmLongData, "v_LL_imptotal", Long.valueOf(llImpTotalCost));
        SafeCollections.put(pmmLongData, "v_LL_inner_imptotal", Long.valueOf(data.llInnerImpTotal));
        SafeCollections.put(pmmLongData, "v_LL_ontaskend", Long.valueOf(llOnTaskEndCost));
        SafeCollections.put(pmmLongData, "v_LL_checkresult", Long.valueOf(llCheckResultCost));
        SafeCollections.put(pmmLongData, "v_SL_precheck", Long.valueOf(slPrecheckCost));
        SafeCollections.put(pmmLongData, "v_SL_imptotal", Long.valueOf(slImpTotalCost));
        SafeCollections.put(pmmLongData, "av_SL_imptotal_network", Long.valueOf(_connTotal));
        SafeCollections.put(pmmLongData, "av_PN_native_totalcost", Long.valueOf(nativeTotalCost));
        SafeCollections.put(pmmLongData, "v_SL_checkresult", Long.valueOf(slCheckResultCost));

        SafeCollections.put(pmmLongData, "v_svrcost", Long.valueOf(svrTime));
        SafeCollections.put(pmmLongData, "v_networkcost", Long.valueOf(netTime));
        SafeCollections.put(pmmLongData, "v_sendsize", Long.valueOf(_sendSize));
        SafeCollections.put(pmmLongData, "v_recvsize", Long.valueOf(_recvSize));
        SafeCollections.put(pmmLongData, "v_LL_to_SL_gap", Long.valueOf(llToSlCost));
        SafeCollections.put(pmmLongData, "v_LL_lastsend_gap", Long.valueOf(data.llLastSendGap));
        SafeCollections.put(pmmLongData, "v_LL_lastrecv_gap", Long.valueOf(data.llLastRecvGap));
        SafeCollections.put(pmmLongData, "v_LL_switchground_gap", Long.valueOf(data.llSwitchGroundGap));
        SafeCollections.put(pmmLongData, "v_LL_procstart_gap", Long.valueOf(data.llProcStartGap));

        SafeCollections.put(pmmExtras, "f_LL_error", data.llError);
        SafeCollections.put(pmmExtras, "f_LL_startground", data.llStartGround);
        SafeCollections.put(pmmExtras, "f_LL_endground", data.llEndGround);
        SafeCollections.put(pmmExtras, "f_LL_startnet", data.llStartNet);
        SafeCollections.put(pmmExtras, "f_LL_endnet", data.llEndNet);
        SafeCollections.put(pmmExtras, "f_LL_ismultiset", data.llIsMultiSet);
        SafeCollections.put(pmmExtras, "f_LL_multisetlink", data.llMultiSetLink);
        SafeCollections.put(pmmExtras, "f_LL_cachestate_gslb", data.llCacheStateGslb);
        SafeCollections.put(pmmExtras, "f_LL_cachestate_httpdns", data.llCacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_LL_linkcachestate_gslb", data.llLinkCacheStateGslb);
        SafeCollections.put(pmmExtras, "f_LL_linkcachestate_httpdns", data.llLinkCacheStateHttpDns);

        SafeCollections.put(pmmExtras, "f_LL_novauid_state", data.llNovaUidState);
        SafeCollections.put(pmmExtras, "f_LL_linknovauid_state", data.llLinkNovaUidState);
        SafeCollections.put(pmmExtras, "f_LL_vip", data.llVip);
        SafeCollections.put(pmmExtras, "f_LL_iptype", data.llIpType);
        SafeCollections.put(pmmExtras, "f_LL_ipv6", data.llIpv6);
        SafeCollections.put(pmmExtras, "f_LL_waitlink", data.llWaitLink);
        SafeCollections.put(pmmExtras, "f_LL_multiset", data.llMultiSet);
        SafeCollections.put(pmmExtras, "f_LL_apihost", data.llApiHost);
        SafeCollections.put(pmmExtras, "f_LL_linktype", data.llLinkType);
        SafeCollections.put(pmmExtras, "f_LL_ziptype", data.llZipType);
        SafeCollections.put(pmmExtras, "f_LL_netchange_state", data.llNetChangeState);
        SafeCollections.put(pmmLongData, "v_LL_sendsize", Long.valueOf(data.llSendSize));
        SafeCollections.put(pmmLongData, "v_LL_recvsize", Long.valueOf(data.llRecvSize));
        // This puts v_LL_totalcost a second time, and this value wins over the earlier one.
        // data.llTotalCost is only updated when both long-link timestamps are positive, so
        // otherwise it keeps whatever the record already held.
        SafeCollections.put(pmmLongData, "v_LL_totalcost", Long.valueOf(data.llTotalCost));
        SafeCollections.put(pmmLongData, "v_LL_nettransfer", Long.valueOf(data.llNetTransfer));
        SafeCollections.put(pmmLongData, "v_LL_svrcost", Long.valueOf(data.llServerCost));

        SafeCollections.put(pmmLongData, "v_LL_send", Long.valueOf(data.llSendCost));
        SafeCollections.put(pmmLongData, "v_LL_recv", Long.valueOf(data.llRecvCost));
        SafeCollections.put(pmmLongData, "v_LL_transfer", Long.valueOf(data.llTransferCost));
        SafeCollections.put(pmmLongData, "v_LL_app2native", Long.valueOf(data.llApp2Native));
        SafeCollections.put(pmmLongData, "v_LL_native2titan", Long.valueOf(data.llNative2Titan));
        SafeCollections.put(pmmLongData, "v_LL_titan2mars", Long.valueOf(data.llTitan2Mars));
        SafeCollections.put(pmmLongData, "v_LL_taskqueue", Long.valueOf(data.llTaskQueue));
        SafeCollections.put(pmmLongData, "v_LL_glbcost", Long.valueOf(data.llGlbCost));
        SafeCollections.put(pmmLongData, "v_LL_waitlink", Long.valueOf(data.llWaitLinkCost));
        SafeCollections.put(pmmLongData, "v_LL_req2buf", Long.valueOf(data.llReq2Buf));
        SafeCollections.put(pmmLongData, "v_LL_netqueue", Long.valueOf(data.llNetQueue));
        SafeCollections.put(pmmLongData, "v_LL_net2titan", Long.valueOf(data.llNet2Titan));
        SafeCollections.put(pmmLongData, "v_LL_buf2resp", Long.valueOf(data.llBuf2Resp));
        SafeCollections.put(pmmLongData, "v_LL_nativeontaskend", Long.valueOf(data.llNativeOnTaskEnd));
        SafeCollections.put(pmmLongData, "v_LL_brsize", Long.valueOf(data.llBrSize));
        SafeCollections.put(pmmLongData, "v_LL_busize", Long.valueOf(data.llBuSize));
        SafeCollections.put(pmmLongData, "v_LL_ersize", Long.valueOf(data.llErSize));
        SafeCollections.put(pmmLongData, "v_LL_eusize", Long.valueOf(data.llEuSize));
        SafeCollections.put(pmmLongData, "v_LL_httpbrsize", Long.valueOf(data.llHttpBrSize));
        SafeCollections.put(pmmLongData, "v_LL_httpbusize", Long.valueOf(data.llHttpBuSize));
        SafeCollections.put(pmmLongData, "v_LL_taskendcb", Long.valueOf(data.llTaskEndCb));

        SafeCollections.put(pmmExtras, "f_SL_error", String.valueOf(slErrorCode));
        SafeCollections.put(pmmExtras, "f_SL_startground", data.requestDetailModel.startForeground);
        SafeCollections.put(pmmExtras, "f_SL_endground", data.requestDetailModel.endForeground);
        SafeCollections.put(pmmExtras, "f_SL_startnet", data.requestDetailModel.startNet);
        SafeCollections.put(pmmExtras, "f_SL_endnet", data.requestDetailModel.endNet);
        SafeCollections.put(pmmExtras, "f_SL_multiset", data.requestDetailModel.multiSet);
        SafeCollections.put(pmmExtras, "f_SL_ismultiset", data.requestDetailModel.isMultiSet);
        SafeCollections.put(pmmExtras, "f_SL_cachestate_gslb", data.requestDetailModel.cacheStateGslb);
        SafeCollections.put(pmmExtras, "f_SL_novauid_state", data.requestDetailModel.novaUidState);
        SafeCollections.put(pmmExtras, "f_SL_cachestate_httpdns", data.requestDetailModel.cacheStateHttpDns);
        SafeCollections.put(pmmExtras, "f_SL_issyncgslb", data.requestDetailModel.isSyncGslb);
        SafeCollections.put(pmmExtras, "f_bizcode", "" + data.requestDetailModel.bizCode);
        // Which short-link fields are added depends on the same source as the timings. The retry
        // detail wins, then the pnet item, and with neither these fields are left out.
        if (retryDetail != null) {
            SafeCollections.put(pmmExtras, "f_SL_vip", retryDetail.vip);
            SafeCollections.put(pmmExtras, "f_SL_iptype", retryDetail.ipType);
            SafeCollections.put(pmmExtras, "af_validIptype", is_valid_ip_match);
            SafeCollections.put(pmmExtras, "f_SL_linkreuse", linkReuse);
            SafeCollections.put(pmmExtras, "f_SL_ipv6", retryDetail.ipv6);
            SafeCollections.put(pmmExtras, "f_SL_reuselink", retryDetail.reuseLink);

            SafeCollections.put(pmmLongData, "v_SL_sendsize", Long.valueOf(retryDetail.sendSize));
            SafeCollections.put(pmmLongData, "v_SL_recvsize", Long.valueOf(retryDetail.recvSize));
            SafeCollections.put(pmmLongData, "av_SL_network", Long.valueOf(retryDetail.networkCost));
            SafeCollections.put(pmmLongData, "v_SL_svrcost", Long.valueOf(retryDetail.serverCost));
        } else if (pnetDetailModelItem != null) {
            SafeCollections.put(pmmExtras, "f_SL_vip", pnetDetailModelItem.ip);
            SafeCollections.put(pmmExtras, "f_SL_iptype", intToString(pnetDetailModelItem.dnsType));
            SafeCollections.put(pmmExtras, "f_SL_linkreuse", linkReuse);
            SafeCollections.put(pmmExtras, "f_SL_reusetls", reuseTls);
            SafeCollections.put(pmmExtras, "f_SL_ipv6", IpUtils.isIpv6(pnetDetailModelItem.ip) ? "1" : "0");

            SafeCollections.put(pmmLongData, "v_SL_sendsize", Long.valueOf(pnetDetailModelItem.sendSize));
            SafeCollections.put(pmmLongData, "v_SL_recvsize", Long.valueOf(pnetDetailModelItem.recvSize));
            SafeCollections.put(pmmLongData, "v_SL_svrcost", Long.valueOf(data.requestDetailModel.pnetServerCost));
            SafeCollections.put(pmmLongData, "v_SL_port", Long.valueOf(port));
            SafeCollections.put(pmmLongData, "v_SL_proxy_port", Long.valueOf(proxyPort));
            SafeCollections.put(pmmLongData, "v_PN_pack_cost", Long.valueOf(pnetDetailModelItem.packCost));
            SafeCollections.put(pmmLongData, "v_PN_unpack_cost", Long.valueOf(pnetDetailModelItem.unpackCost));
            SafeCollections.put(pmmLongData, "v_PN_client_2_conn", Long.valueOf(pnetDetailModelItem.client2conn));
            SafeCollections.put(pmmLongData, "v_PN_conn_2_client", Long.valueOf(pnetDetailModelItem.conn2client));
            SafeCollections.put(pmmLongData, "v_PN_send_header_cost", Long.valueOf(pnetDetailModelItem.sendHeaderCost));
            SafeCollections.put(pmmLongData, "v_PN_send_body_cost", Long.valueOf(pnetDetailModelItem.sendBodyCost));
            SafeCollections.put(pmmLongData, "v_PN_recv_header_cost", Long.valueOf(pnetDetailModelItem.recvHeaderCost));
            SafeCollections.put(pmmLongData, "v_PN_send_header_size", Long.valueOf(pnetDetailModelItem.sendHeaderSize));
            SafeCollections.put(pmmLongData, "v_PN_send_body_size", Long.valueOf(pnetDetailModelItem.sendBodySize));
            SafeCollections.put(pmmLongData, "v_PN_recv_header_size", Long.valueOf(pnetDetailModelItem.recvHeaderSize));
            SafeCollections.put(pmmLongData, "v_PN_recv_body_size", Long.valueOf(pnetDetailModelItem.recvBodySize));
            SafeCollections.put(pmmExtras, "f_SL_method", method);
            SafeCollections.put(pmmExtras, "f_SL_cname", cname);
            SafeCollections.put(pmmExtras, "f_SL_is_chunked", is_chunked);
            SafeCollections.put(pmmExtras, "f_SL_httpversion", httpVersion);
            SafeCollections.put(pmmExtras, "f_SL_is_use_proxy", is_use_proxy);
            SafeCollections.put(pmmExtras, "f_SL_proxy_type", proxy_type);
            SafeCollections.put(pmmExtras, "f_SL_proxy_host", proxy_host);
        }

        // These are always reported. They are 0 for long-link requests and when no short-link
        // detail exists.
        SafeCollections.put(pmmLongData, "v_SL_send", Long.valueOf(_sendTime));
        SafeCollections.put(pmmLongData, "v_SL_recv", Long.valueOf(_recvTime));
        SafeCollections.put(pmmLongData, "v_SL_transfer", Long.valueOf(_transferTime));
        SafeCollections.put(pmmLongData, "v_SL_dns", Long.valueOf(slDnsTime));
        SafeCollections.put(pmmLongData, "v_SL_tcp", Long.valueOf(_tcpTime));
        SafeCollections.put(pmmLongData, "v_SL_ssl", Long.valueOf(_sslTime));
        SafeCollections.put(pmmLongData, "v_SL_nettransfer", Long.valueOf(_netTransfer));
        SafeCollections.put(pmmLongData, "av_SL_inner_retry_count", Long.valueOf(innerRetryCount));

        SafeCollections.put(pmmExtras, "af_SL_request_sent_and_retry", String.valueOf(requestSentAndRetry));

        SafeCollections.put(pmmLongData, "v_proc_alive_time", Long.valueOf(data.requestDetailModel.processAliveTime));
        SafeCollections.put(pmmLongData, "av_qc_parse_json_cost", Long.valueOf(data.requestDetailModel.qcParseJsonCost));
        SafeCollections.put(pmmLongData, "v_json_cost", Long.valueOf(jsonTime));
        SafeCollections.put(pmmLongData, "av_pnet_callback_gap", Long.valueOf(pnetHandleRespGap));
        SafeCollections.put(pmmLongData, "av_hc_parse_json_cost", Long.valueOf(data.requestDetailModel.hcParseJsonCost));
        SafeCollections.put(pmmLongData, "av_hc_callback_gap", Long.valueOf(entryAndHandleRespGap));
        SafeCollections.put(pmmLongData, "av_qc_callback_gap", Long.valueOf(quickCallHandleRespGap));
        SafeCollections.put(pmmLongData, "v_callback_cost", Long.valueOf(entryJsonTime));
        SafeCollections.put(pmmLongData, "av_retry_count", Long.valueOf(data.requestDetailModel.retryCount));
        SafeCollections.put(pmmLongData, "av_current_retry_index", Long.valueOf(data.requestDetailModel.currentRetryIndex));
        SafeCollections.put(pmmLongData, "v_validReport", Long.valueOf(validReport));
        SafeCollections.put(pmmLongData, "v_compress_size", Long.valueOf(data.requestDetailModel.compressSize));
        SafeCollections.put(pmmLongData, "v_decompress_size", Long.valueOf(data.requestDetailModel.decompressSize));
        SafeCollections.put(pmmLongData, "v_decompress_cost", Long.valueOf(data.requestDetailModel.decompressCost));
        SafeCollections.put(pmmLongData, "av_active_thread_size", Long.valueOf(data.requestDetailModel.activeThreadSize));
        SafeCollections.put(pmmLongData, "av_get_active_thread_size_cost", Long.valueOf(data.requestDetailModel.activeThreadSizeCost));

        SafeCollections.put(pmmLongData, "av_PN_cookie_rd_cost", Long.valueOf(data.requestDetailModel.pnetCookieReadCost));
        SafeCollections.put(pmmLongData, "av_PN_cookie_wt_cost", Long.valueOf(data.requestDetailModel.pnetCookieWriteCost));
        SafeCollections.put(pmmLongData, "av_LL_cookie_rd_cost", Long.valueOf(data.requestDetailModel.llCookieReadCost));
        SafeCollections.put(pmmLongData, "av_LL_cookie_wt_cost", Long.valueOf(data.requestDetailModel.llCookieWriteCost));

        SafeCollections.put(pmmExtras, "f_resp_content_encoding", data.requestDetailModel.respContentEncoding);
        SafeCollections.put(pmmExtras, "af_exception_msg", data.requestDetailModel.exceptionMsg);
        SafeCollections.put(pmmExtras, "af_need_return", String.valueOf(data.requestDetailModel.needReturn));
        SafeCollections.put(pmmExtras, "af_resp_code", String.valueOf(data.requestDetailModel.responseCode));

        SafeCollections.put(pmmExtras, "af_verify_auth_retry", String.valueOf(data.requestDetailModel.verifyAuthRetry));
        SafeCollections.put(pmmExtras, "af_is_preheating_scene", String.valueOf(data.requestDetailModel.isPreheatingScene));
        SafeCollections.put(pmmExtras, "af_is_valid_preheating", String.valueOf(data.requestDetailModel.isValidPreheating));
        SafeCollections.put(pmmExtras, "af_parse_type", data.requestDetailModel.parseType != null ? data.requestDetailModel.parseType : "");

        // When isIgnored returns true for the path, the record is also reported to the path group,
        // with path and chiru org moved into the tags.
        boolean isIgnoredUrl = isIgnored(path);

        // toString runs on every report, but its result is only attached when totalCost reaches
        // the limit and the AB switch is on. The switch defaults to on.
        String modelDetail = data.toString();
        if (totalCost >= loggerTotalCostLimit) {
            if (AbTestManager.getBoolean("ab_enable_report_and_modelDetail_67300", true)) {
                SafeCollections.put(pmmExtras, "and_modelDetail", modelDetail);
            }
        }
        // This is true only when enhanceResult equals the OK status value of
        // DualNetworkEnhanceManager.
        boolean isOpenDualNetworkEnhance = TextUtils.equals(DualNetworkEnhanceManager.DualNetworkStatus.OK.getValue(), data.requestDetailModel.enhanceResult);
        // When isWithinLimit returns false, everything goes to the bad-case group instead. The
        // dispatch, the host schedule, the path group and the API reports are all skipped in that
        // case, but the API error report after this block still runs.
        if (isWithinLimit(pmmLongData, linkType, isOpenDualNetworkEnhance)) {
            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                CustomReportParams customParams = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().mainGroupId)
                        .setTags(pmmTags)
                        .setLongFields(pmmLongData)
                        .setExtras(pmmExtras)
                        .build();
                EventTracker.getPmmReporter().reportCustom(customParams);
            } else {
                EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().mainGroupId, pmmTags, pmmExtras, pmmLongData);
            }
            HashMap<String, String> statTags = new HashMap<>();
            SafeCollections.put(statTags, "url", url);
            SafeCollections.put(statTags, "linkType", linkType);
            RequestMonitorHolder.getHelper().dispatchReportInfo(pmmTags, pmmExtras, pmmLongData, statTags);

            reportHostSchedule(host, data, linkType, pmmExtras, pmmLongData, foreground);

            if (isIgnoredUrl) {
                // Only the tag map is copied. The two removes below change pmmExtras itself, so
                // when this branch runs, the error report further down no longer carries f_path or
                // f_chiru_org. The main report has already been sent with both keys.
                HashMap<String, String> subTags = new HashMap<>(pmmTags);
                SafeCollections.put(subTags, "t_path", path);
                SafeCollections.put(subTags, "t_chiru_org", chiruOrg);

                pmmExtras.remove("f_path");
                pmmExtras.remove("f_chiru_org");

                if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                    CustomReportParams customParams = new CustomReportParams.Builder()
                            .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().pathGroupId)
                            .setTags(subTags)
                            .setLongFields(pmmLongData)
                            .setExtras(pmmExtras)
                            .build();
                    EventTracker.getPmmReporter().reportCustom(customParams);
                } else {
                    EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().pathGroupId, subTags, pmmExtras, pmmLongData);
                }
                Logger.info("RequestTimeCostMonitor", "reportCMTV: path:" + path);
            }

            if (RequestMonitorHolder.getHelper().enableReportApi()) {
                // Requests whose source is "android_h5" are sent as debug API reports.
                boolean isH5 = SafeCollections.objectEquals("android_h5", (Object) data.requestDetailModel.source);
                // 长链接
                if (linkType.charAt(0) == '1' && data.requestDetailModel.reportLongLinkApi) {
                    // This only runs when linkType starts with '1' and the model asks for a
                    // long-link API report, so "1100" can produce both a long-link and a
                    // short-link API report. If resolveAllowedCode returns true as its first
                    // value, the report is suppressed; its second value is the code that gets
                    // reported.
                    Pair<Boolean, Integer> retData = resolveAllowedCode(data.requestDetailModel.useLongLink, data.requestDetailModel.bizCode, data.requestDetailModel.llErrorCode);
                    if (!NullUnboxGuard.unboxBoolean(retData.first)) {
                        // The response time is send plus recv plus transfer. When that sum is zero
                        // or negative, llInnerImpTotal is used instead.
                        long curLLTotalCost = data.llSendCost + data.llRecvCost + data.llTransferCost;
                        if (curLLTotalCost <= 0) {
                            curLLTotalCost = data.llInnerImpTotal;
                        }

                        ApiReportParams apiReportParams = new ApiReportParams.Builder()
                                .setId(normalizeHost(data.llUrl))
                                .addSrcPageId(data.requestDetailModel.srcPageId)
                                .addVip(data.llVip)
                                .addRealCip(data.requestDetailModel.realClientIp)
                                .addCode(NullUnboxGuard.unboxInteger(retData.second))
                                .addConn(6).addRspT(curLLTotalCost)
                                .addNetRspT(data.llNetTransfer)
                                .addSrvRspT(data.llServerCost)
                                .addIsForeground(data.llForeground)
                                .addIpSrc(data.llIpType)
                                .addReqP(data.llSendSize)
                                .addRspP(data.llRecvSize)
                                .addMethod(data.requestDetailModel.method)
                                .addAsn(data.requestDetailModel.chiruOrg)
                                .addLogId(data.requestDetailModel.traceId)
                                .setDebug(isH5)
                                .setUrgent(data.requestDetailModel.isUrgent || RequestMonitorHolder.getHelper().ignoreSampling(data.requestDetailModel.llUrl)).build();
                        EventTracker.getPmmReporter().reportApi(apiReportParams);
                    }
                }

                // 短链接
                if (linkType.charAt(1) == '1') {
                    // The inner code is pnetErrorCode when pnet is used, otherwise the last
                    // retry's error code, otherwise 0. The short-link report is sent whenever
                    // linkType has '1' in position 1.
                    int innerCode = data.requestDetailModel.usePnet ? data.requestDetailModel.pnetErrorCode : (retryDetail != null ? retryDetail.errorCode : 0);
                    Pair<Boolean, Integer> retData = resolveAllowedCode(data.requestDetailModel.useShortLink, data.requestDetailModel.bizCode, innerCode);
                    if (!NullUnboxGuard.unboxBoolean(retData.first)) {
                        ApiReportParams apiReportParams = new ApiReportParams.Builder()
                                .setId(normalizeHost(url)).addSrcPageId(data.requestDetailModel.srcPageId)
                                .addVip(vIpAddress)
                                .addRealCip(data.requestDetailModel.realClientIp)
                                .addCode(NullUnboxGuard.unboxInteger(retData.second))
                                .addConn(1)
                                .addRspT(slTotalCost)
                                .addNetRspT(netTime)
                                .addSrvRspT(svrTime)
                                .addIsForeground(foreground)
                                .addIpSrc(ipType).addReqP(_sendSize)
                                .addRspP(_recvSize)
                                .addMethod(data.requestDetailModel.method)
                                .addAsn(data.requestDetailModel.chiruOrg)
                                .addLogId(data.requestDetailModel.traceId)
                                .setDebug(isH5)
                                .setUrgent(data.requestDetailModel.isUrgent || RequestMonitorHolder.getHelper().ignoreSampling(url)).build();
                        EventTracker.getPmmReporter().reportApi(apiReportParams);
                    }
                }
            }
        } else {
            Logger.warn("RequestTimeCostMonitor", "report to bad case group");
            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                CustomReportParams customParams = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId)
                        .setTags(pmmTags)
                        .setExtras(pmmExtras)
                        .setLongFields(pmmLongData)
                        .build();
                EventTracker.getPmmReporter().reportCustom(customParams);
            } else {
                EventTracker.getCmtReporter().report(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().badCaseGroupId, pmmTags, pmmExtras, pmmLongData);

            }
        }
        // The error report is skipped for errors raised manually or by the business layer.
        // Otherwise it uses bizCode when that is non-zero, and the parsed retCode only when it is
        // zero. For example, bizCode 0 with retCode "-50001" gives -50001.
        boolean manuallyError = data.requestDetailModel.manualError || data.requestDetailModel.manualErrorByBiz;
        int errorCode = data.requestDetailModel.bizCode;
        if (!manuallyError && RequestMonitorHolder.getHelper().enableApiErrorReport(NumberUtil.parseInt(retCode), errorCode, url)) {
            Map<String, String> tags = new HashMap<>();
            tags.putAll(pmmTags);
            tags.putAll(pmmExtras);
            int code = (errorCode == 0 ? NumberUtil.parseInt(retCode) : errorCode);
            ErrorReportParams params = new ErrorReportParams.Builder()
                    .setType(ErrorReportParams.ErrorType.API_ERROR)
                    .setErrorCode(code).setExtras(tags).setLongFields(pmmLongData)
                    .setUrl(normalizeHost(url))
                    .setHttpMethod(data.requestDetailModel.method).build();
            EventTracker.getPmmReporter().reportError(params);
        }
        // Slow requests, those at or over loggerTotalCostLimit, are logged at info level; the rest
        // at debug.
        if (totalCost >= loggerTotalCostLimit) {
            Logger.info("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", data.traceId, Integer.valueOf(pendingRecords.size()), pmmTags.toString(), pmmExtras.toString(), pmmLongData.toString());
        } else {
            Logger.debug("RequestTimeCostMonitor", "reportCMTV->traceId:%s currentSize:%d, tags:%s ,reportDatas:%s,longData:%s", data.traceId, Integer.valueOf(pendingRecords.size()), pmmTags.toString(), pmmExtras.toString(), pmmLongData.toString());
        }
    }
}
