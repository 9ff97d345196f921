package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.text.TextUtils;
import android.util.Pair;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ApiReportParams;
import com.valdanor.pinduoduo.aop_defensor.ThrowableUtils;
import com.valdanor.pinduoduo.net_adapter.hera.channel.ChannelConstants;
import com.valdanor.pinduoduo.net_base.hera.model.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpMultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.PnetMultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;
import com.valdanor.pinduoduo.net_interface.hera.DualNetworkEnhanceManager;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RequestTimeCostMonitor {
    private static volatile int cachedConfigFlag = -1;
    public long lastTime = 0L;
    public String lastKey = "";
    private Set<String> recordedKeys = new HashSet<>();

    // Builds and sends the API report for the channel that finished the request.
    private void reportApi(RequestRecord record, boolean checkSample, MultiActiveInfo info, boolean isH5) {
        // Any throwable while building or sending the report is logged here and never reaches the
        // caller.
        try {
            // Only an adopted, finished channel is reported. A null or unfinished info sends
            // nothing and logs nothing.
            if (info != null && info.isAdopted && info.isFinished) {
                long svrCost = info.svrCost;
                long impTotal;
                // Both timestamps must be positive, e.g. preCheckEnd 1000 and impEnd 1250 give
                // 250. Otherwise impTotal is 0.
                if (info.preCheckEnd > 0L && info.impEnd > 0L) {
                    impTotal = info.impEnd - info.preCheckEnd;
                } else {
                    impTotal = 0L;
                }
                if (TextUtils.equals(info.channelType, ChannelConstants.ChannelType.titan.getLabel())) {
                    // When pair.first is true the request is skipped and only logged. pair.second
                    // is sent as the sample value.
                    Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                    if (!pair.first.booleanValue()) {
                        // Titan falls back to the record's inner imp total whenever impTotal is
                        // zero or negative.
                        long totalCost = impTotal <= 0L ? record.llInnerImpTotal : impTotal;
                        // Titan reports use the long-link fields of the record and connection type
                        // 6, while the pnet and okhttp paths use type 1. The ignore flag is set
                        // when the request forces a report or its URL is exempt from sampling. The
                        // sampling check above still decides whether anything is sent.
                        ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(record.llUrl))
                                .method(record.requestDetailModel.method).ip(record.llVip)
                                .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                .connType(6).totalCost(totalCost).netCost(record.llNetTransfer)
                                .serverCost(record.llSvrCost).foreground(record.llForeground).ipType(record.llIpType)
                                .sendSize(record.llSendSize).recvSize(record.llRecvSize)
                                .bizTag(record.requestDetailModel.bizTag)
                                .networkType(record.requestDetailModel.networkType)
                                .processName(record.requestDetailModel.processName).isH5(isH5)
                                .ignore(record.requestDetailModel.forceReport
                                        || ReportSamplingConfig.getInstance().ignoreSampling(record.requestDetailModel.url))
                                .build();
                        EventTracker.getInstance().trackApi(params);
                        logApi(params, info.channelType);
                    } else {
                        Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.apiName);
                    }
                } else {
                    // Okhttp and enhanceNet share the branch below, and pnet is handled inside the
                    // first branch. Any other non-titan channel type falls through with no report
                    // and no log.
                    boolean isOkhttp = TextUtils.equals(info.channelType,
                            ChannelConstants.ChannelType.okhttp.getLabel());
                    // Default foreground value, used whenever either end of the request is not
                    // "1".
                    String background = "0";
                    if (!isOkhttp
                            && !TextUtils.equals(info.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel())) {
                        if (TextUtils.equals(info.channelType, ChannelConstants.ChannelType.pnet.getLabel())) {
                            Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                            PnetDetailModel pnetDetailModel = ((PnetMultiActiveInfo) info).pnetDetail;
                            PnetDetailModelItem item = null;
                            if (pnetDetailModel != null) {
                                // Only the last detail item of the pnet detail model is reported.
                                item = pnetDetailModel.getLastPnetDetailModel();
                            }
                            // A missing detail item is logged the same way as a request skipped by
                            // sampling.
                            if (!pair.first.booleanValue() && item != null) {
                                // "1" only when the request both started and ended in the foreground
                                String foreground = TextUtils.equals("1", info.startGround)
                                        && TextUtils.equals("1", record.requestDetailModel.endGround) ? "1" : background;
                                // Net cost is whatever the server cost leaves of impTotal, e.g.
                                // impTotal 250 and svrCost 180 give 70. The ip type is the raw
                                // dnsType as a string, while fillPnetInfo maps it through
                                // getIpType.
                                ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(item.url))
                                        .method(record.requestDetailModel.method).ip(item.ip)
                                        .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                        .connType(1).totalCost(impTotal).netCost(impTotal - svrCost).serverCost(svrCost)
                                        .foreground(foreground).ipType(String.valueOf(item.dnsType))
                                        .sendSize(item.sendSize).recvSize(item.recvSize)
                                        .bizTag(record.requestDetailModel.bizTag)
                                        .networkType(record.requestDetailModel.networkType)
                                        .processName(record.requestDetailModel.processName).isH5(isH5)
                                        .ignore(record.requestDetailModel.forceReport
                                                || ReportSamplingConfig.getInstance().ignoreSampling(item.url))
                                        .build();
                                EventTracker.getInstance().trackApi(params);
                                logApi(params, info.channelType);
                            } else {
                                Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.apiName);
                            }
                        }
                    } else {
                        Pair<Boolean, Integer> pair = checkSampling(checkSample, record.requestDetailModel.sampleRule, info.errorCode);
                        // The enhanceNet branch also lands here, so its info must be an
                        // OkhttpMultiActiveInfo. Otherwise the cast throws and the outer catch
                        // only logs it.
                        OkhttpMultiActiveInfo okhttpInfo = (OkhttpMultiActiveInfo) info;
                        OkhttpMultiActiveInfo.OkhttpItemModel itemModel = okhttpInfo.getItemModel();
                        if (!pair.first.booleanValue() && itemModel != null) {
                            // Same rule as pnet: "1" only when the request both started and ended
                            // in the foreground.
                            String foreground = TextUtils.equals("1", info.startGround)
                                    && TextUtils.equals("1", record.requestDetailModel.endGround) ? "1" : background;
                            ApiReportParams params = new ApiReportParams.Builder().url(normalizeHost(okhttpInfo.url))
                                    .method(record.requestDetailModel.method).ip(itemModel.ip)
                                    .traceId(record.requestDetailModel.traceId).sampleValue(pair.second.intValue())
                                    .connType(1).totalCost(impTotal).netCost(impTotal - svrCost).serverCost(svrCost)
                                    .foreground(foreground).ipType(itemModel.ipType).sendSize(itemModel.sendSize)
                                    .recvSize(itemModel.recvSize).bizTag(record.requestDetailModel.bizTag)
                                    .networkType(record.requestDetailModel.networkType)
                                    .processName(record.requestDetailModel.processName).isH5(isH5)
                                    .ignore(record.requestDetailModel.forceReport
                                            || ReportSamplingConfig.getInstance().ignoreSampling(okhttpInfo.url))
                                    .build();
                            EventTracker.getInstance().trackApi(params);
                            logApi(params, info.channelType);
                        } else {
                            Logger2.error("RequestTimeCostMonitor", "ignore this reportApi:" + record.apiName);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "reportApi:" + ThrowableUtils.stackTraceOf(e));
        }
    }

    /**
     * A null params object logs nothing. Otherwise the full params are logged at info level
     * together with the channel type.
     */
    private void logApi(ApiReportParams params, String channelType) {
        if (params != null) {
            Logger2.info("RequestTimeCostMonitor",
                    "logApi:isH5:" + params.isH5() + " channelType:" + channelType + "  ignore:" + params.isIgnore() + " :" + params.toString());
        }
    }

    /**
     * String values go to map2 and long values to map3. Every key is prefixed with info.prefix, so
     * infos with different prefixes keep separate entries in shared maps.
     */
    private void fillLongLinkInfo(Map<String, String> map, Map<String, String> map2, Map<String, Long> map3, RequestRecord record, MultiActiveInfo info) {
        try {
            String prefix = info.prefix;
            // Each segment is 0 when either of its timestamps is not positive. Example: start
            // 1000, preCheckEnd 1040, impEnd 1290, end 1300 gives total 300, precheck 40, imptotal
            // 250 and checkresult 10. When all four timestamps are set, the three parts add up to
            // the total.
            long totalCost = (info.startTime <= 0 || info.endTime <= 0) ? 0 : info.endTime - info.startTime;
            long precheckCost = (info.startTime <= 0 || info.preCheckEnd <= 0) ? 0 : info.preCheckEnd - info.startTime;
            long imptotalCost = (info.preCheckEnd <= 0 || info.impEnd <= 0) ? 0 : info.impEnd - info.preCheckEnd;
            long checkResultCost = (info.endTime <= 0 || info.impEnd <= 0) ? 0 : info.endTime - info.impEnd;

            // host
            map2.put(prefix + "f_host", record.llHost);
            // errorMsg
            map2.put(prefix + "af_error_msg", info.errorMsg);
            map3.put(prefix + "v_totalcost", totalCost);
            map3.put(prefix + "v_precheck", precheckCost);
            map3.put(prefix + "v_imptotal", imptotalCost);
            map3.put(prefix + "v_inner_imptotal", record.llInnerImpTotal);
            map3.put(prefix + "v_checkresult", checkResultCost);
            map3.put(prefix + "v_lastsend_gap", record.llLastSendGap);
            map3.put(prefix + "v_lastrecv_gap", record.llLastRecvGap);
            map3.put(prefix + "v_switchground_gap", record.llSwitchGroundGap);
            map3.put(prefix + "v_procstart_gap", record.llProcStartGap);
            // error
            map2.put(prefix + "f_error", record.llError);
            // startGround
            map2.put(prefix + "f_startground", record.llStartGround);
            map2.put(prefix + "f_endground", record.llEndGround);
            // startNet
            map2.put(prefix + "f_startnet", record.llStartNet);
            map2.put(prefix + "f_endnet", record.llEndNet);
            // isMultiSet
            map2.put(prefix + "f_ismultiset", record.llIsMultiSet);
            // multiSetLink
            map2.put(prefix + "f_multisetlink", record.llMultiSetLink);
            // cacheStateGslb
            map2.put(prefix + "f_cachestate_gslb", record.llCacheStateGslb);
            // cacheStateHttpDns
            map2.put(prefix + "f_cachestate_httpdns", record.llCacheStateHttpDns);
            // linkCacheStateGslb
            map2.put(prefix + "f_linkcachestate_gslb", record.llLinkCacheStateGslb);
            // linkCacheStateHttpDns
            map2.put(prefix + "f_linkcachestate_httpdns", record.llLinkCacheStateHttpDns);
            // novaUidState
            map2.put(prefix + "f_novauid_state", record.llNovaUidState);
            // linkNovaUidState
            map2.put(prefix + "f_linknovauid_state", record.llLinkNovaUidState);
            // vip
            map2.put(prefix + "f_vip", record.llVip);
            // ipType
            map2.put(prefix + "f_iptype", record.llIpType);
            // ipv6
            map2.put(prefix + "f_ipv6", record.llIpv6);
            // waitLink
            map2.put(prefix + "f_waitlink", record.llWaitLinkState);
            // multiSet
            map2.put(prefix + "f_multiset", record.llMultiSet);
            // apiHost
            map2.put(prefix + "f_apihost", record.llApiHost);
            // linkType
            map2.put(prefix + "f_linktype", record.llLinkType);
            // zipType
            map2.put(prefix + "f_ziptype", record.llZipType);
            // netChangeState
            map2.put(prefix + "f_netchange_state", record.llNetChangeState);

            map3.put(prefix + "v_sendsize", record.llSendSize);
            map3.put(prefix + "v_recvsize", record.llRecvSize);
            map3.put(prefix + "v_nettransfer", record.llNetTransfer);
            map3.put(prefix + "v_svrcost", record.llSvrCost);
            map3.put(prefix + "v_send", record.llSend);
            map3.put(prefix + "v_recv", record.llRecv);
            map3.put(prefix + "v_transfer", record.llTransfer);
            map3.put(prefix + "v_app2native", record.llApp2Native);
            map3.put(prefix + "v_native2titan", record.llNative2Titan);
            map3.put(prefix + "v_titan2mars", record.llTitan2Mars);
            map3.put(prefix + "v_taskqueue", record.llTaskQueue);
            map3.put(prefix + "v_glbcost", record.llGlbCost);
            map3.put(prefix + "v_waitlink", record.llWaitLinkTime);
            map3.put(prefix + "v_req2buf", record.llReq2Buf);
            map3.put(prefix + "v_netqueue", record.llNetQueue);
            map3.put(prefix + "v_net2titan", record.llNet2Titan);
            map3.put(prefix + "v_buf2resp", record.llBuf2Resp);
            map3.put(prefix + "v_nativeontaskend", record.llNativeOnTaskEnd);
            map3.put(prefix + "v_brsize", record.llBrSize);
            map3.put(prefix + "v_busize", record.llBuSize);
            map3.put(prefix + "v_ersize", record.llErSize);
            map3.put(prefix + "v_eusize", record.llEuSize);
            map3.put(prefix + "v_httpbrsize", record.llHttpBrSize);
            map3.put(prefix + "v_httpbusize", record.llHttpBuSize);
            map3.put(prefix + "v_taskendcb", record.llTaskEndCb);

            // Experiment entries come after the fixed keys, so an experiment key equal to a fixed
            // one such as "v_send" overwrites it.
            if (record.expLongMap != null && record.expLongMap.size() > 0) {
                for (Map.Entry<String, Long> entry2 : record.expLongMap.entrySet()) {
                    map3.put(prefix + entry2.getKey(), entry2.getValue());
                }
            }

            if (record.expStringMap != null && record.expStringMap.size() > 0) {
                for (Map.Entry<String, String> entry3 : record.expStringMap.entrySet()) {
                    map2.put(prefix + entry3.getKey(), entry3.getValue());
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillLongLinkInfo:" + ThrowableUtils.stackTraceOf(e));
        }
    }


    /**
     * Fills timing, error, ground and network fields from the info itself, plus connection details
     * from the last pnet item when one exists.
     */
    private void fillPnetInfo(Map<String, String> map, Map<String, String> map2, Map<String, Long> map3, RequestRecord requestRecord, MultiActiveInfo multiActiveInfo) {
        try {
            String str = multiActiveInfo.prefix;

            long totalCost = (multiActiveInfo.startTime <= 0 ||
                    multiActiveInfo.endTime <= 0) ? 0 : multiActiveInfo.endTime -
                    multiActiveInfo.startTime;
            long precheckCost = (multiActiveInfo.startTime <= 0 ||
                    multiActiveInfo.preCheckEnd <= 0) ? 0 : multiActiveInfo.preCheckEnd -
                    multiActiveInfo.startTime;
            long imptotalCost = (multiActiveInfo.preCheckEnd <= 0 ||
                    multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.impEnd -
                    multiActiveInfo.preCheckEnd;
            long checkResultCost = (multiActiveInfo.endTime <= 0 ||
                    multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.endTime -
                    multiActiveInfo.impEnd;

            map3.put(str + "v_totalcost", totalCost);
            map3.put(str + "v_precheck", precheckCost);
            map3.put(str + "v_imptotal", imptotalCost);
            map3.put(str + "v_checkresult", checkResultCost);
            map3.put(str + "v_svrcost", multiActiveInfo.svrCost);
            // The error code is stored as its decimal string.
            map2.put(str + "f_error", multiActiveInfo.errorCode + "");
            map2.put(str + "f_startground", multiActiveInfo.startGround);

            map2.put(str + "f_multiset", multiActiveInfo.multiSet);
            map2.put(str + "f_ismultiset", multiActiveInfo.isMultiSet);
            map2.put(str + "f_cachestate_gslb", multiActiveInfo.cacheStateGslb);
            map2.put(str + "f_novauid_state", multiActiveInfo.novaUidState);
            map2.put(str + "f_cachestate_httpdns", multiActiveInfo.cacheStateHttpDns);
            map2.put(str + "f_issyncgslb", multiActiveInfo.isSyncGslb);
            // errorMsg
            map2.put(str + "af_error_msg", multiActiveInfo.errorMsg);
            // End ground and the start and end network are written only when the record has a
            // detail model.
            if (requestRecord.requestDetailModel != null) {
                map2.put(str + "f_endground", requestRecord.requestDetailModel.endGround);
                map2.put(str + "f_startnet", requestRecord.requestDetailModel.startNet);
                map2.put(str + "f_endnet", requestRecord.requestDetailModel.endNet);
            }
            // The cast comes after the common fields are written. If the info is not a
            // PnetMultiActiveInfo, the throw is caught and those fields stay in the maps.
            PnetDetailModel pnetDetailModel = ((PnetMultiActiveInfo) multiActiveInfo).pnetDetail;
            PnetDetailModelItem pnetDetailModelItem = null;
            if (pnetDetailModel != null) {
                pnetDetailModelItem = pnetDetailModel.getLastPnetDetailModel();
            }

            if (pnetDetailModelItem != null) {
                map2.put(str + "f_vip", pnetDetailModelItem.ip);
                // The detail map stores the dnsType mapped through getIpType, not the raw number
                // used in reportApi.
                map2.put(str + "f_iptype", getIpType(pnetDetailModelItem.dnsType));
                map2.put(str + "f_linkreuse", pnetDetailModelItem.isReuseConn ? "1" : "0");
                map2.put(str + "f_reusetls", pnetDetailModelItem.isReuseTls ? "1" : "0");
                // The ipv6 flag is derived from the address text of the item's ip.
                map2.put(str + "f_ipv6", IpAddressUtils.isIpv6(pnetDetailModelItem.ip) ? "1" : "0");

                map3.put(str + "v_sendsize", pnetDetailModelItem.sendSize);
                map3.put(str + "v_recvsize", pnetDetailModelItem.recvSize);
                // Port and proxy port are widened to long so they fit the long-valued map.
                map3.put(str + "v_port", (long) pnetDetailModelItem.port);
                map3.put(str + "v_proxy_port", (long) pnetDetailModelItem.proxyPort);
                map3.put(str + "v_pack_cost", pnetDetailModelItem.packCost);
                map3.put(str + "v_unpack_cost", pnetDetailModelItem.unpackCost);
                map3.put(str + "v_client_2_conn", pnetDetailModelItem.client2conn);

                map3.put(str + "v_conn_2_client", pnetDetailModelItem.conn2client);
                map3.put(str + "v_send_header_cost", pnetDetailModelItem.sendHeaderCost);
                map3.put(str + "v_send_body_cost", pnetDetailModelItem.sendBodyCost);
                map3.put(str + "v_recv_header_cost", pnetDetailModelItem.recvHeaderCost);
                map3.put(str + "v_send_header_size", pnetDetailModelItem.sendHeaderSize);
                map3.put(str + "v_send_body_size", pnetDetailModelItem.sendBodySize);
                map3.put(str + "v_recv_header_size", pnetDetailModelItem.recvHeaderSize);
                map3.put(str + "v_recv_body_size", pnetDetailModelItem.recvBodySize);

                map2.put(str + "f_method", pnetDetailModelItem.method);
                map2.put(str + "f_cname", pnetDetailModelItem.cname);
                map2.put(str + "f_is_chunked", pnetDetailModelItem.isChunked ? "1" : "0");
                map2.put(str + "f_httpversion", pnetDetailModelItem.httpVersion);
                map2.put(str + "f_is_use_proxy", pnetDetailModelItem.isUseProxy ? "1" : "0");
                map2.put(str + "f_proxy_type", pnetDetailModelItem.proxyType);
                map2.put(str + "f_proxy_host", pnetDetailModelItem.proxyHost);

                // Item extra and values are written after the fixed keys, so a key with a fixed
                // name such as "f_vip" replaces the fixed value.
                if (pnetDetailModelItem.extra != null) {
                    for (Map.Entry<String, String> entry : pnetDetailModelItem.extra.entrySet()) {
                        map2.put(str + entry.getKey(), entry.getValue());
                    }
                }

                if (pnetDetailModelItem.values != null) {
                    for (Map.Entry<String, Long> entry : pnetDetailModelItem.values.entrySet()) {
                        map3.put(str + entry.getKey(), entry.getValue());
                    }
                }

            }

            // Model-level extra and values are written last. They override same-named keys from
            // the last item and the fixed keys above.
            if (pnetDetailModel != null) {
                if (pnetDetailModel.extra != null) {
                    for (Map.Entry<String, String> entry : pnetDetailModel.extra.entrySet()) {
                        map2.put(str + entry.getKey(), entry.getValue());
                    }
                }
                if (pnetDetailModel.values != null) {
                    for (Map.Entry<String, Long> entry : pnetDetailModel.values.entrySet()) {
                        map3.put(str + entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillPnetInfo:" + ThrowableUtils.stackTraceOf(e));
        }
    }

    /**
     * Fills the same common fields as the pnet variant, plus connection details from the okhttp
     * item model when one exists.
     */
    private void fillOkhttpInfo(Map<String, String> map, Map<String, String> map2, Map<String, Long> map3, RequestRecord requestRecord, MultiActiveInfo multiActiveInfo) {
        try {
            String str = multiActiveInfo.prefix;
            long totalCost = (multiActiveInfo.startTime <= 0 || multiActiveInfo.endTime <= 0) ? 0 : multiActiveInfo.endTime - multiActiveInfo.startTime;
            long precheckCost = (multiActiveInfo.startTime <= 0 || multiActiveInfo.preCheckEnd <= 0) ? 0 : multiActiveInfo.preCheckEnd - multiActiveInfo.startTime;
            long imptotalCost = (multiActiveInfo.preCheckEnd <= 0 || multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.impEnd - multiActiveInfo.preCheckEnd;
            long checkResultCost = (multiActiveInfo.endTime <= 0 || multiActiveInfo.impEnd <= 0) ? 0 : multiActiveInfo.endTime - multiActiveInfo.impEnd;

            map3.put(str + "v_totalcost", totalCost);
            map3.put(str + "v_precheck", precheckCost);
            map3.put(str + "v_imptotal", imptotalCost);
            map3.put(str + "v_checkresult", checkResultCost);
            map3.put(str + "v_svrcost", multiActiveInfo.svrCost);
            // The cast runs before any string field is written. If the info is not an
            // OkhttpMultiActiveInfo, the catch below leaves only the v_ timing keys in the maps.
            OkhttpMultiActiveInfo.OkhttpItemModel okhttpItemModel = ((OkhttpMultiActiveInfo) multiActiveInfo).getItemModel();
            map2.put(str + "f_error", multiActiveInfo.errorCode + "");
            map2.put(str + "f_startground", multiActiveInfo.startGround);
            map2.put(str + "f_multiset", multiActiveInfo.multiSet);
            map2.put(str + "f_ismultiset", multiActiveInfo.isMultiSet);
            map2.put(str + "f_cachestate_gslb", multiActiveInfo.cacheStateGslb);
            map2.put(str + "f_novauid_state", multiActiveInfo.novaUidState);
            map2.put(str + "f_cachestate_httpdns", multiActiveInfo.cacheStateHttpDns);
            map2.put(str + "f_issyncgslb", multiActiveInfo.isSyncGslb);
            // errorMsg
            map2.put(str + "af_error_msg", multiActiveInfo.errorMsg);
            if (requestRecord.requestDetailModel != null) {
                map2.put(str + "f_endground", requestRecord.requestDetailModel.endGround);
                map2.put(str + "f_startnet", requestRecord.requestDetailModel.startNet);
                map2.put(str + "f_endnet", requestRecord.requestDetailModel.endNet);
            }
            if (okhttpItemModel != null) {
                map2.put(str + "f_vip", okhttpItemModel.ip);
                map2.put(str + "f_iptype", okhttpItemModel.ipType);
                // The link counts as reused ("1") when lastConnId is empty or matches firstConnId.
                // It is "0" only when a different later id exists, e.g. first "a" and last "b".
                String str2 = TextUtils.isEmpty(okhttpItemModel.lastConnId) || TextUtils.equals(okhttpItemModel.lastConnId, okhttpItemModel.firstConnId) ? "1" : "0";
                map2.put(str + "f_linkreuse", str2);
                map2.put(str + "f_ipv6", okhttpItemModel.ipv6);
                map3.put(str + "v_sendsize", okhttpItemModel.sendSize);
                map3.put(str + "v_recvsize", okhttpItemModel.recvSize);
                // The index is stored as a string in the string-valued map.
                map2.put(str + "af_index", okhttpItemModel.index + "");
                // f_ip_match is "1" exactly when the channel is enhanceNet.
                boolean equals = TextUtils.equals(multiActiveInfo.channelType, ChannelConstants.ChannelType.enhanceNet.getLabel());
                map2.put(str + "f_ip_match", equals ? "1" : "0");
                // Traffic goes to DualNetworkEnhanceManager only for the enhanceNet channel and
                // only when send plus receive is positive, e.g. 1200 + 3400 records 4600. This is
                // a side effect, so each call for the same info records the traffic again.
                if (equals && okhttpItemModel.sendSize + okhttpItemModel.recvSize > 0) {
                    DualNetworkEnhanceManager.getInstance().recordTraffic(okhttpItemModel.sendSize + okhttpItemModel.recvSize);
                }
            }
        } catch (Throwable th) {
            Logger2.error("RequestTimeCostMonitor", "fatal error fillOkhttpInfo:" + ThrowableUtils.stackTraceOf(th));
        }
    }

}
