package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.basiccomponent.connectivity.network.NetworkCacheUtils;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_base.hera.utils.IpAddressUtils;
import com.valdanor.pinduoduo.net_base.hera.utils.UrlUtils2;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the time limits and builds host-schedule reports from a RequestRecord. Long-link and
 * short-link results are reported separately under the same group id.
 */
public class RequestTimeCostMonitor {
    // 各链路耗时上限

    private static long quicLimit = 10000L;
    private static long titanLimit = 10000L;
    private static long okhttpLimit = 50000L;
    private static long bufferLimit = 5000L;
    private List<Integer> allowedCodes;
    private long monitorLimit = 70000L;

    public long lastReportTime = 0;
    public String lastTraceId = "";
    private Set<String> enableMonitorApiPaths = new HashSet<>();
    /**
     * 单个请求记录
     */
    public static class RequestRecord {
        /************************标识位**************************/
        // 标识当前模型是否有收集到长连接的时间数据
        boolean hasCollectedLongLinkTime;
        // 标识当前请求是否结束
        boolean requestDone;

        /************************上报字段******************************/
        String traceId;
        /**
         * String fields start as "" or "0" and numbers as 0, so unset fields are reported as
         * empty, "0" or 0 rather than null. traceId and requestDetailModel have no default.
         */
        String reportCode = "";
        String llError = "";
        String llForeground = "";
        String llStartGround = "";
        String llEndGround = "";
        String llStartNet = "";
        String llEndNet = "";
        String llHost = "";
        String llVip = "";
        String llIpType = "";
        String llNet = "";
        String llIpv6 = "";
        String llWaitLinkState = "";
        String llMultiSet = "";
        String llIsMultiSet = "0";
        String llMultiSetLink = "0";
        String llCacheStateGslb = "0";
        String llNovaUidState = "0";
        String llLinkNovaUidState = "0";
        String llCacheStateHttpDns = "0";
        // 长连接 gslb 缓存机制状态
        String llLinkCacheStateGslb = "0";
        // 长连接 httpdns 缓存机制状态
        String llLinkCacheStateHttpDns = "0";
        String llApiHost = "";
        String llLinkType = "";
        String llZipType = "";
        // 网络切换标志位
        String llNetChangeState = "0";
        // 渠道 host
        String llChannelHost = "";

        long llLastSendGap = 0;
        long llLastRecvGap = 0;

        long llSwitchGroundGap = 0;
        long llProcStartGap = 0;
        long llSendSize = 0;
        long llRecvSize = 0;

        // 总耗时
        long llTotalCost = 0;
        // 网络耗时
        long llNetTransfer = 0;
        // 服务器耗时
        long llSvrCost = 0;

        long llSend = 0;
        long llRecv = 0;
        long llTransfer = 0;

        long llInnerImpTotal = 0;
        long llApp2Native = 0;
        long llNative2Titan = 0;
        long llTitan2Mars = 0;
        long llTaskQueue = 0;
        long llGlbCost = 0;
        long llWaitLinkTime = 0;
        long llReq2Buf = 0;
        long llNetQueue = 0;
        long llNet2Titan = 0;
        long llBuf2Resp = 0;
        long llNativeOnTaskEnd = 0;
        long llBrSize = 0;
        long llBuSize = 0;
        long llErSize = 0;
        long llEuSize = 0;
        long llHttpBrSize = 0;
        long llHttpBuSize = 0;
        long llTaskEndCb = 0;
        String llUrl = "";

        /************************上报字段******************************/

        /************************中间字段******************************/
        // 请求详情
        RequestDetail requestDetailModel;
        // 实验字段数据
        Map<String, String> expStringMap = new HashMap<>();
        /**
         * Long-valued experiment fields, such as v_SL_totalcost, are read by key, and a missing
         * key is treated as 0.
         */
        Map<String, Long> expLongMap = new HashMap<>();
        /************************中间字段******************************/

        @Override
        public String toString() {
            // The labels are report key names (f_LL_ for string fields, v_LL_ for numbers,
            // tf_LL_url), not the Java field names.
            return new StringBuffer("RequestTimeCostModel{")
                    .append("traceId='")
                    .append(traceId)
                    .append('\'')
                    .append(", hasCollectTimeInfoFromLongLink=")
                    .append(hasCollectedLongLinkTime)
                    .append(", requestDone=")
                    .append(requestDone)
                    .append(", t_report_code='")
                    .append(reportCode)
                    .append('\'')
                    .append(", f_LL_error='")
                    .append(llError)
                    .append('\'')
                    .append(", f_LL_foreground='")
                    .append(llForeground)
                    .append('\'')
                    .append(", f_LL_startground='")
                    .append(llStartGround)
                    .append('\'')
                    .append(", f_LL_endground='")
                    .append(llEndGround)
                    .append('\'')
                    .append(", f_LL_startnet='")
                    .append(llStartNet)
                    .append('\'')
                    .append(", f_LL_endnet='")
                    .append(llEndNet)
                    .append('\'')
                    .append(", f_LL_host='")
                    .append(llHost)
                    .append('\'')
                    .append(", f_LL_vip='")
                    .append(llVip)
                    .append('\'')
                    .append(", f_LL_iptype='")
                    .append(llIpType)
                    .append('\'')
                    .append(", f_LL_net='")
                    .append(llNet)
                    .append('\'')
                    .append(", f_LL_ipv6='")
                    .append(llIpv6)
                    .append('\'')
                    .append(", f_LL_waitlink='")
                    .append(llWaitLinkState)
                    .append('\'')
                    .append(", f_LL_multiset='")
                    .append(llMultiSet)
                    .append('\'')
                    .append(", f_LL_ismultiset='")
                    .append(llIsMultiSet)
                    .append('\'')
                    .append(", f_LL_multisetlink='")
                    .append(llMultiSetLink)
                    .append('\'')
                    .append(", f_LL_cachestate_gslb='")
                    .append(llCacheStateGslb)
                    .append('\'')
                    .append(", f_LL_novauid_state='")
                    .append(llNovaUidState)
                    .append('\'')
                    .append(", f_LL_linknovauid_state='")
                    .append(llLinkNovaUidState)
                    .append('\'')
                    .append(", f_LL_cachestate_httpdns='")
                    .append(llCacheStateHttpDns)
                    .append('\'')
                    .append(", f_LL_linkcachestate_gslb='")
                    .append(llLinkCacheStateGslb)
                    .append('\'')
                    .append(", f_LL_linkcachestate_httpdns='")
                    .append(llLinkCacheStateHttpDns)
                    .append('\'')
                    .append(", f_LL_apihost='")
                    .append(llApiHost)
                    .append('\'')
                    .append(", f_LL_linktype='")
                    .append(llLinkType)
                    .append('\'')
                    .append(", f_LL_ziptype='")
                    .append(llZipType)
                    .append('\'')
                    .append(", f_LL_netchange_state='")
                    .append(llNetChangeState)
                    .append('\'')
                    .append(", f_LL_channel_host='")
                    .append(llChannelHost)
                    .append('\'')
                    .append(", v_LL_lastsend_gap=")
                    .append(llLastSendGap)
                    .append(", v_LL_lastrecv_gap=")
                    .append(llLastRecvGap)
                    .append(", v_LL_switchground_gap=")
                    .append(llSwitchGroundGap)
                    .append(", v_LL_procstart_gap=")
                    .append(llProcStartGap)
                    .append(", v_LL_sendsize=")
                    .append(llSendSize)
                    .append(", v_LL_recvsize=")
                    .append(llRecvSize)
                    .append(", v_LL_totalcost=")
                    .append(llTotalCost)
                    .append(", v_LL_nettransfer=")
                    .append(llNetTransfer)
                    .append(", v_LL_svrcost=")
                    .append(llSvrCost)
                    .append(", v_LL_send=")
                    .append(llSend)
                    .append(", v_LL_recv=")
                    .append(llRecv)
                    .append(", v_LL_transfer=")
                    .append(llTransfer)
                    .append(", v_LL_inner_imptotal=")
                    .append(llInnerImpTotal)
                    .append(", v_LL_app2native=")
                    .append(llApp2Native)
                    .append(", v_LL_native2titan=")
                    .append(llNative2Titan)
                    .append(", v_LL_titan2mars=")
                    .append(llTitan2Mars)
                    .append(", v_LL_taskqueue=")
                    .append(llTaskQueue)
                    .append(", v_LL_glbcost=")
                    .append(llGlbCost)
                    .append(", v_LL_waitlink=")
                    .append(llWaitLinkTime)
                    .append(", v_LL_req2buf=")
                    .append(llReq2Buf)
                    .append(", v_LL_netqueue=")
                    .append(llNetQueue)
                    .append(", v_LL_net2titan=")
                    .append(llNet2Titan)
                    .append(", v_LL_buf2resp=")
                    .append(llBuf2Resp)
                    .append(", v_LL_nativeontaskend=")
                    .append(llNativeOnTaskEnd)
                    .append(", v_LL_brsize=")
                    .append(llBrSize)
                    .append(", v_LL_busize=")
                    .append(llBuSize)
                    .append(", v_LL_ersize=")
                    .append(llErSize)
                    .append(", v_LL_eusize=")
                    .append(llEuSize)
                    .append(", v_LL_httpbrsize=")
                    .append(llHttpBrSize)
                    .append(", v_LL_httpbusize=")
                    .append(llHttpBuSize)
                    .append(", v_LL_taskendcb=")
                    .append(llTaskEndCb)
                    .append(", f_exp_map=")
                    .append(expStringMap)
                    .append(", v_exp_map=")
                    .append(expLongMap)
                    .append(", tf_LL_url='")
                    .append(llUrl)
                    .append('\'')
                    .append(", requestDetailModel=")
                    .append(requestDetailModel)
                    .append('}').toString();
        }
    }

    private void reportHostSchedule(String host, RequestRecord model,
                                    String status, HashMap<String, String> expStringMap, HashMap<String, Long> expLongMap, String foreground) {
        if (!isEnableReportForSchedule2(host)) {
            Logger2.info("RequestTimeCostMonitor", "reportHostSchedule: host:%s not hit pattern, return.");
            return;
        }
        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> extras = new HashMap<>();
        HashMap<String, Long> longFields = new HashMap<>();

        // model.requestDetailModel is dereferenced without a null check throughout, so callers
        // must set it before this runs.
        SafeCollections.put(tags, "t_titanver", model.requestDetailModel.titanVersion);
        // t_issetlink is "1" only when the link type is exactly "00000001"; any other value,
        // including empty, gives "0".
        SafeCollections.put(tags, "t_issetlink", TextUtils.equals("00000001", model.llLinkType) ? "1" : "0");
        String operator = getSimOperator2();
        // "wifi" and "nonet" pass through as the operator tag. Any other value is kept only if it
        // is a valid operator code, otherwise it becomes "other". The f_operator extra always
        // holds the raw value, or "-" when empty.
        if (SafeCollections.stringEquals("wifi", (Object) operator) || SafeCollections.stringEquals("nonet", (Object) operator)) {
            SafeCollections.put(tags, "t_operator", TextUtils.isEmpty(operator) ? "-" : operator);
        } else {
            if (isValidOperatorCode2(operator)) {
                SafeCollections.put(tags, "t_operator", TextUtils.isEmpty(operator) ? "-" : operator);
            } else {
                SafeCollections.put(tags, "t_operator", "other");
            }
        }
        // String.valueOf never yields null, so the "-" fallback applies only if it yields an empty
        // string.
        String appId = String.valueOf(RequestMonitorHolder.getHelper().getAppid());
        SafeCollections.put(tags, "t_appid", TextUtils.isEmpty(appId) ? "-" : appId);
        SafeCollections.put(tags, "t_host", host);
        // A missing f_channel_host or f_path in the exp map is reported as "-".
        SafeCollections.put(tags, "t_realhost",
                SafeCollections.get(expStringMap, "f_channel_host") != null ? (String) SafeCollections.get(expStringMap, "f_channel_host") : "-");

        SafeCollections.put(extras, "f_operator", TextUtils.isEmpty(operator) ? "-" : operator);
        SafeCollections.put(extras, "f_path", SafeCollections.get(expStringMap, "f_path") != null ? (String) SafeCollections.get(expStringMap, "f_path") : "-");
        SafeCollections.put(extras, "real_cip", TextUtils.isEmpty(model.requestDetailModel.realCip) ? "-" : model.requestDetailModel.realCip);
        SafeCollections.put(extras, "f_cache_cip", TextUtils.isEmpty(model.requestDetailModel.cacheCip) ? "-" : model.requestDetailModel.cacheCip);

        PnetDetailModelItem pnetModel;
        RequestDetail.RetryDetailModel retryModel;
        // status 第一位为 '1' 上报长连接数据, 第二位为 '1' 上报短连接数据
        if (SafeCollections.stringLength(status) >= 4) {
            if (status.charAt(0) == '1') {
                // 如果走的长连接，则上报长连接数据
                SafeCollections.put(tags, "t_foreground", model.llForeground);
                SafeCollections.put(tags, "t_linktype", "1");
                // A positive titan error code takes precedence over reportCode and llError for
                // both t_code and f_error.
                if (model.requestDetailModel.titanErrorCode > 0) {
                    SafeCollections.put(tags, "t_code", String.valueOf(model.requestDetailModel.titanErrorCode));
                    SafeCollections.put(extras, "f_error", String.valueOf(model.requestDetailModel.titanErrorCode));
                } else {
                    SafeCollections.put(tags, "t_code", model.reportCode);
                    SafeCollections.put(extras, "f_error", TextUtils.isEmpty(model.llError) ? "-" : model.llError);
                }
                SafeCollections.put(tags, "t_iptype", TextUtils.isEmpty(model.llIpType) ? "-" : model.llIpType);
                String vip = model.llVip;
                // A local vip is tagged as "local", but f_vip below still records the raw address.
                if (isLocalVip2(vip)) {
                    SafeCollections.put(tags, "t_vip", "local");
                } else {
                    SafeCollections.put(tags, "t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                }
                // t_ipv6 is "1" for an IPv6 vip, "0" for IPv4, and "-" when the vip is empty or
                // neither form.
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
                SafeCollections.put(extras, "f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                SafeCollections.put(extras, "f_cachestate_gslb", TextUtils.isEmpty(model.llLinkCacheStateGslb) ? "-" : model.llLinkCacheStateGslb);
                // The same "-" fallback as f_cachestate_gslb applies when the multi-set flag is
                // empty.
                SafeCollections.put(extras, "f_ismultiset", (String) SafeCollections.put(extras, "f_ismultiset", TextUtils.isEmpty(model.llIsMultiSet) ? "-" : model.llIsMultiSet));

                SafeCollections.put(longFields, "v_totalcost", Long.valueOf(model.llTotalCost));
                SafeCollections.put(longFields, "v_svrcost", Long.valueOf(model.llSvrCost));
                SafeCollections.put(longFields, "v_networkcost", Long.valueOf(model.llTransfer));

                CustomReportParams report = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().hostScheduleGroupId)
                        .setTags(tags)
                        .setExtras(extras)
                        .setLongFields(longFields)
                        .build();

                EventTracker.getInstance().report(report);
                Logger2.debug("RequestTimeCostMonitor", "reportHostSchedule titan: tags" + tags + " fields:" + extras +  " data:" + longFields);
            }
            // The same tags, extras and longFields maps are reused here. Every key the long-link
            // branch set is overwritten below, except t_ipv6. For status "11xx" this report
            // carries the long-link t_ipv6, and for "01xx" it has none.
            if (status.charAt(1) == '1') {
                SafeCollections.put(tags, "t_foreground", foreground);
                SafeCollections.put(tags, "t_linktype", "2");
                pnetModel = null;
                if (model.requestDetailModel.pnetDetailModel != null) {
                    pnetModel = model.requestDetailModel.pnetDetailModel.getDetailItem();
                }
                retryModel = model.requestDetailModel.getRetryDetail();
                // Error precedence is: retry detail first, then the pnet item (only for pnet
                // requests), then "-1". A retry error code of 0 or below falls back to f_SL_error,
                // or "-" if that is absent.
                if (retryModel != null) {
                    if (retryModel.errorCode > 0) {
                        SafeCollections.put(tags, "t_code", String.valueOf(retryModel.errorCode));
                        SafeCollections.put(extras, "f_error", String.valueOf(retryModel.errorCode));
                    } else {
                        SafeCollections.put(tags, "t_code", SafeCollections.get(expStringMap, "f_SL_error") != null ? (String) SafeCollections.get(expStringMap, "f_SL_error") : "-");
                        SafeCollections.put(extras, "f_error", SafeCollections.get(expStringMap, "f_SL_error") != null ? (String) SafeCollections.get(expStringMap, "f_SL_error") : "-");
                    }
                } else if (model.requestDetailModel.isPnetRequest && pnetModel != null) {
                    SafeCollections.put(tags, "t_code", String.valueOf(pnetModel.err));
                    SafeCollections.put(extras, "f_error", String.valueOf(pnetModel.err));
                } else {
                    SafeCollections.put(tags, "t_code", "-1");
                    SafeCollections.put(extras, "f_error", "-");
                }

                SafeCollections.put(tags, "t_iptype", SafeCollections.get(expStringMap, "f_SL_iptype") != null ? (String) SafeCollections.get(expStringMap, "f_SL_iptype") : "-");
                // The short-link vip is read from the exp map, so a missing key is treated like an
                // empty vip.
                String vip = (String) SafeCollections.get(expStringMap, "f_SL_vip");
                if (isLocalVip2(vip)) {
                    SafeCollections.put(tags, "t_vip", "local");
                } else {
                    SafeCollections.put(tags, "t_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                }

                SafeCollections.put(extras, "f_vip", TextUtils.isEmpty(vip) ? "-" : vip);
                SafeCollections.put(extras, "f_cachestate_gslb", SafeCollections.get(expStringMap, "f_SL_cachestate_gslb") != null ? (String) SafeCollections.get(expStringMap, "f_SL_cachestate_gslb") : "-");
                // Unlike the long-link report, the multi-set flag comes from the request detail
                // rather than the record.
                SafeCollections.put(extras, "f_ismultiset", TextUtils.isEmpty(model.requestDetailModel.multiSetFlag) ? "-" : model.requestDetailModel.multiSetFlag);

                // Short-link costs come from the exp map and default to 0 when missing, so
                // longFields always has all three keys.
                Long totalCostLong = (Long) SafeCollections.get(expLongMap, "v_SL_totalcost");
                SafeCollections.put(longFields, "v_totalcost", totalCostLong == null ? Long.valueOf(0L) : totalCostLong);

                Long svrCostLong = (Long) SafeCollections.get(expLongMap, "v_SL_svrcost");
                SafeCollections.put(longFields, "v_svrcost", svrCostLong == null ? Long.valueOf(0L) : svrCostLong);

                Long networkCostLong = (Long) SafeCollections.get(expLongMap, "v_SL_nettransfer");
                SafeCollections.put(longFields, "v_networkcost", networkCostLong == null ? Long.valueOf(0L) : networkCostLong);

                CustomReportParams report = new CustomReportParams.Builder()
                        .setId(RequestMonitorHolder.getHelper().getMonitorReportGroupIds().hostScheduleGroupId)
                        .setTags(tags)
                        .setExtras(extras)
                        .setLongFields(longFields)
                        .build();
                EventTracker.getInstance().report(report);
                Logger2.debug("RequestTimeCostMonitor", "reportHostSchedule short link: tags" + tags + " fields:" + extras +  " data:" + longFields);
            }
        }
    }

    /**
     * Returns true, meaning within limit, when the map is null. A missing v_totalcost,
     * v_LL_totalcost or v_SL_totalcost counts as 0, so an absent measurement never fails the
     * check. Only the static limits are read here, not TimeLimit.
     */
    private boolean isWithinLimit(Map<String, Long> expLongMap, String ll_status, boolean allowDoubleTimeLimit) {
        if (expLongMap == null) {
            return true;
        }
        long totalCost = SafeCollections.get(expLongMap, "v_totalcost") != null ? NullUnboxGuard.unboxLong((Long) SafeCollections.get(expLongMap, "v_totalcost")) : 0;
        long llTotalCost = SafeCollections.get(expLongMap, "v_LL_totalcost") != null ? NullUnboxGuard.unboxLong((Long) SafeCollections.get(expLongMap, "v_LL_totalcost")) : 0;
        long slTotalCost = SafeCollections.get(expLongMap, "v_SL_totalcost") != null ? NullUnboxGuard.unboxLong((Long) SafeCollections.get(expLongMap, "v_SL_totalcost")) : 0;

        // With the default limits, any status other than the three below allows 10000 + 10000 +
        // 50000 + 5000 = 75000 ms in total.
        long expectDuration = quicLimit + titanLimit + okhttpLimit + bufferLimit;
        if (TextUtils.equals(ll_status, "1000")) {
            expectDuration = titanLimit + bufferLimit;
        } else if (TextUtils.equals(ll_status, "0100")) {
            // For "0100" the default limit is 50000 + 5000 = 55000 ms, or 110000 ms when doubling
            // is allowed.
            expectDuration = allowDoubleTimeLimit ? (okhttpLimit + bufferLimit) * 2 : okhttpLimit + bufferLimit;
        } else if (TextUtils.equals(ll_status, "1100")) {
            // For "1100" the default limit is 10000 + 55000 = 65000 ms, or 10000 + 110000 = 120000
            // ms when doubling is allowed. For "1000" it is 10000 + 5000 = 15000 ms.
            expectDuration = titanLimit + (allowDoubleTimeLimit ? (okhttpLimit + bufferLimit) * 2 : okhttpLimit + bufferLimit);
        }

        // QUIC 耗时按 0 计
        return totalCost <= expectDuration &&
                0 <= quicLimit + bufferLimit &&
                llTotalCost <= titanLimit + bufferLimit &&
                slTotalCost <= okhttpLimit + bufferLimit;
    }

    public static boolean isForeground3() {
        return RequestMonitorHolder.getHelper().isForeground();
    }

    public static long getProcessAliveDuration2() {
        return RequestMonitorHolder.getHelper().getProcessAliveDuration();
    }

    /**
     * The numbering differs from getNetworkName: here 5 is "wap", 6 is "5G" and -1 is "nonet", and
     * 0 maps to "other".
     */
    public static String getNetworkType() {
        int type = NetworkCacheUtils.getStatisticsNetType();
        if (type == -1) {
            return "nonet";
        } else if (type == 2) {
            return "2G";
        } else if (type == 3) {
            return "3G";
        } else if (type == 4) {
            return "4G";
        } else if (type == 6) {
            return "5G";
        } else if (type == 1) {
            return "wifi";
        } else if (type == 5) {
            return "wap";
        } else {
            return "other";
        }
    }

    // "6"、"7"、"8" 统一映射为 "4"
    private static String mapLegacyNetCode(String code) {
        int index;
        // The cases 54, 55 and 56 are the String hash codes of "6", "7" and "8". The equals check
        // rejects any other string with the same hash, which is then returned unchanged.
        switch (SafeCollections.stringHashCode(code)) {
            case 54:
                index = SafeCollections.stringEquals(code, (Object) "6") ? 0 : -1;
                break;
            case 55:
                index = SafeCollections.stringEquals(code, (Object) "7") ? 1 : -1;
                break;
            case 56:
                index = SafeCollections.stringEquals(code, (Object) "8") ? 2 : -1;
                break;
            default:
                index = -1;
                break;
        }
        // Only "6", "7" and "8" become "4"; any other code, including empty, is returned as given.
        if (index != 0 && index != 1 && index != 2) {
            return code;
        }
        return "4";
    }

    private static String intToString(int num) {
        return String.valueOf(num);
    }

    private String getSimOperator2() {
        return RequestMonitorHolder.getHelper().getSimOperator();
    }

    private boolean isLocalVip2(String vip) {
        return RequestMonitorHolder.getHelper().isLocalVip(vip);
    }

    private boolean isValidOperatorCode2(String mcc_mnc) {
        return RequestMonitorHolder.getHelper().isValidOperatorCode(mcc_mnc);
    }

    private boolean isEnableReportForSchedule2(String host) {
        return RequestMonitorHolder.getHelper().isEnableReportForSchedule(host);
    }

    /**
     * Null or empty hosts are returned as given without calling UrlUtils2.
     */
    private static String normalizeHost(String originalHost) {
        if (TextUtils.isEmpty(originalHost)) {
            return originalHost;
        }
        return UrlUtils2.normalizeHost(originalHost);
    }

    /**
     * llErrCode is used only when a pnet model exists and the code is non-zero; otherwise
     * fallbackCode is used. For example, (true, 0, 7) checks 7. The flag is false when
     * allowedCodes is null, and the chosen code is returned either way.
     */
    public Pair<Boolean, Integer> resolveAllowedCode(boolean hasPnetModel, int llErrCode, int fallbackCode) {
        int useErrCode = hasPnetModel && llErrCode != 0 ? llErrCode : fallbackCode;
        List<Integer> codes = this.allowedCodes;
        boolean enableLogger = codes != null && codes.contains(useErrCode);
        return new Pair<>(enableLogger, useErrCode);
    }

    /**
     * Here 5 is "5G" and 0 is "nonet"; -1 and 6 fall through to "other". Callers must pass this
     * numbering, not the one read by getNetworkType.
     */
    private static String getNetworkName(int networkType) {
        if (networkType == 2) {
            return "2G";
        } else if (networkType == 3) {
            return "3G";
        } else if (networkType == 4) {
            return "4G";
        } else if (networkType == 5) {
            return "5G";
        } else if (networkType == 1) {
            return "wifi";
        } else if (networkType == 0) {
            return "nonet";
        } else {
            return "other";
        }
    }

    /**
     * The JSON keys match the field names. The defaults equal the static limits above, so a
     * payload missing a key keeps the same limit.
     */
    public static final class TimeLimit {
        @SerializedName("quicLimit")
        public long quicLimit = 10000L;

        @SerializedName("titanLimit")
        public long titanLimit = 10000L;

        @SerializedName("okhttpLimit")
        public long okhttpLimit = 50000L;

        @SerializedName("bufferLimit")
        public long bufferLimit = 5000L;

        @SerializedName("monitorLimit")
        public long monitorLimit = 70000L;

        @SerializedName("enableLoggerTotalcostLimit")
        public long enableLoggerTotalcostLimit = 1000L;
    }
}
