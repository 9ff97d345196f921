package com.valdanor.pinduoduo.net_adapter.hera.report;

import android.os.Process;
import android.text.TextUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.net_adapter.hera.channel.ChannelConstants;
import com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelDispatcher;
import com.valdanor.pinduoduo.net_adapter.hera.netcapture.NetModelItem;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.utils.UrlUtils2;
import com.valdanor.pinduoduo.net_base.hera.model.ChannelInfo;
import com.valdanor.pinduoduo.net_base.hera.model.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.OkhttpRecord;
import com.valdanor.pinduoduo.net_base.hera.model.PnetRecord;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModelItem;
import com.valdanor.pinduoduo.net_interface.hera.NetworkHandlerProvider;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestTimeCostMonitor {

    /**
     * A value of -1 means the pid has not been read yet. Since the pid is fixed for the process,
     * concurrent first calls can only write the same value.
     */
    private static volatile int cachedIndex = -1;

    /**
     * The delay in ms before a pending record is treated as timed out; 70 * 1000 is 70 s.
     */
    private long monitorLimit = 70 * 1000;

    public long lastReportTime = 0;
    public String lastTraceId = "";

    private static final LazyAbFlag clearModelAbTest = new LazyAbFlag(
            "ab_clearReqeustTimeOutModel_report_marmot", false, false);

    private Set<String> enableMonitorApiPaths = new HashSet<>();
    private PddHandler handler = NetworkHandlerProvider.getHandler();

    /**
     * Pending records are keyed by traceId, so a second record with the same traceId replaces the
     * first.
     */
    private final HashMap<String, RequestRecord> pendingRecords = new HashMap<>();

    private void reportConnectCost(String connectType, RequestDetail requestDetailModel, MultiActiveInfo multiActiveInfo,
            boolean lastChannel, String traceId, String method, boolean isBackupRequest, int hearId, long cost) {
        int pid = getPid();
        String reportApi = TextUtils.isEmpty(requestDetailModel.url) ? "" : UrlUtils2.toReportApi(requestDetailModel.url);
        String exceptionMsg = TextUtils.isEmpty(requestDetailModel.exceptionMsg) ? "" : requestDetailModel.exceptionMsg;
        int statusCode;
        int code;

        long waitConnectCost = 0;
        long sendCost = 0;
        long allCost;
        long executeCost;
        long netCost = 0;
        long svrCost = 0;
        String ipSource;
        String vip;
        String cip = requestDetailModel.clientIp;
        boolean realUseDualNetworkEnhance = false;
        long netId = 0;
        if (multiActiveInfo != null) {
            // A span counts only when its start is set and its end is not before it; otherwise it
            // stays 0. For example, respStart 1000 and respEnd 1250 give 250.
            if (multiActiveInfo.respStart > 0 && multiActiveInfo.respEnd >= multiActiveInfo.respStart) {
                waitConnectCost = multiActiveInfo.respEnd - multiActiveInfo.respStart;
            }

            if (multiActiveInfo.sendStart > 0 && multiActiveInfo.sendEnd >= multiActiveInfo.sendStart) {
                sendCost = multiActiveInfo.sendEnd - multiActiveInfo.sendStart;
            }
            svrCost = multiActiveInfo.serverCost;
            // Server time is subtracted only when both spans are positive. For example, a send
            // span of 300 with a server cost of 120 gives netCost 180. If either value is missing,
            // the raw send span is used.
            if (sendCost > 0 && svrCost > 0) {
                netCost = sendCost - svrCost;
            } else {
                netCost = sendCost;
            }
            code = multiActiveInfo.statusCode;
            statusCode = multiActiveInfo.statusCode;
            // Only the reported code takes lastChannelCode. statusCode keeps the channel's own
            // value, and the log prints both.
            if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                code = requestDetailModel.lastChannelCode;
            }
        } else {
            code = 0;
            statusCode = 0;
        }
        if (TextUtils.equals(ChannelConstants.ChannelType.titan.getLabel(), connectType)) {
            ipSource = "0";
            vip = "";
        } else if (TextUtils.equals(ChannelConstants.ChannelType.pnet.getLabel(), connectType)) {
            PnetDetailModelItem pnetDetailModel = null;
            if (multiActiveInfo == null) {
                ipSource = "0";
                vip = "";
            } else {
                // Reaching the pnet label means multiActiveInfo must be a PnetRecord; any other
                // subclass throws ClassCastException here, and nothing in this method catches it.
                PnetRecord record = (PnetRecord) multiActiveInfo;
                if (record.detailModel != null) {
                    pnetDetailModel = record.detailModel.getLastPnetDetailModel();
                }
                if (pnetDetailModel != null) {
                    ipSource = String.valueOf(pnetDetailModel.dnsType);
                    vip = pnetDetailModel.ip;
                    String u = pnetDetailModel.url;
                    if (!TextUtils.isEmpty(u)) {
                        reportApi = UrlUtils2.toReportApi(u);
                    }
                } else {
                    ipSource = "0";
                    vip = "";
                }
            }
        } else if (TextUtils.equals(ChannelConstants.ChannelType.okhttp.getLabel(), connectType)
                || TextUtils.equals(ChannelConstants.ChannelType.enhanceNet.getLabel(), connectType)) {
            OkhttpRecord record = null;
            if (multiActiveInfo == null) {
                ipSource = "0";
                vip = "";
            } else {
                // The okhttp and enhanceNet labels share this cast, so both must arrive with an
                // OkhttpRecord.
                record = (OkhttpRecord) multiActiveInfo;
                OkhttpRecord.OkhttpItemModel model = record.getItemModel();
                if (model != null) {
                    ipSource = String.valueOf(model.dnsType);
                    vip = model.ip;
                    String u = multiActiveInfo.url;
                    if (!TextUtils.isEmpty(u)) {
                        reportApi = UrlUtils2.toReportApi(u);
                    }
                } else {
                    ipSource = "0";
                    vip = "";
                }
                // The enhance flag and netId are set only on this path, so they stay false and 0
                // when multiActiveInfo is null.
                if (TextUtils.equals(ChannelConstants.ChannelType.enhanceNet.getLabel(), connectType)) {
                    realUseDualNetworkEnhance = true;
                    netId = multiActiveInfo.netId;
                }
            }
        } else {
            Logger2.error("RequestTimeCostMonitor", "not support connectType:%s", connectType);
            code = requestDetailModel.channelErrorCode;
            statusCode = requestDetailModel.channelErrorCode;
            // The label is replaced after the error log, so that log shows the original value
            // while the info log and the debug item show "unknown".
            connectType = "unknown";
            ipSource = "0";
            vip = "";
        }
        // 总耗时
        allCost = requestDetailModel.endTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.endTime - requestDetailModel.startTime;
        // 前序耗时
        executeCost = requestDetailModel.executeTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.executeTime - requestDetailModel.startTime;
        // 数据解析花费
        long parseCost;
        // 回调成功耗时
        long callbackCost;
        // Custom callbacks carry their own parse and callback timings, and those replace the
        // default ones.
        if (requestDetailModel.customCallback) {
            parseCost = requestDetailModel.customParseCost;
            callbackCost = requestDetailModel.customCallbackEnd <= 0 || requestDetailModel.customCallbackStart <= 0 ? 0
                    : requestDetailModel.customCallbackEnd - requestDetailModel.customCallbackStart;
        } else {
            parseCost = requestDetailModel.parseCost;
            callbackCost = requestDetailModel.callbackEnd <= 0 || requestDetailModel.callbackStart <= 0 ? 0
                    : requestDetailModel.callbackEnd - requestDetailModel.callbackStart;
        }
        // Building the debug capture item can throw. Catching Throwable keeps the info log below
        // running.
        try {
            if (NetModelDispatcher.isDebugMode()) {
                NetModelItem netModelItem = new NetModelItem();
                // Host, scheme and path come from the report API form, which may already be
                // replaced by the channel's own URL, not from the raw request URL.
                netModelItem.host = UrlUtils2.getHost(reportApi);
                netModelItem.scheme = UrlUtils2.getScheme(reportApi);
                netModelItem.path = UrlUtils2.getPath(reportApi);
                netModelItem.method = method;
                netModelItem.requestBody = requestDetailModel.requestBody;
                netModelItem.requestHeaderList = requestDetailModel.requestHeaderList;
                // Success follows the reported code, which may be lastChannelCode, and means 2xx
                // only.
                netModelItem.isSuccessful = code >= 200 && code < 300;
                netModelItem.code = code;
                netModelItem.respBody = requestDetailModel.respBody;
                netModelItem.respHeaderList = requestDetailModel.respHeaderList;
                netModelItem.requestStartTs = requestDetailModel.requestStartTs;
                netModelItem.allCost = allCost;
                netModelItem.respCost = waitConnectCost;
                netModelItem.netCost = netCost;
                netModelItem.svrCost = svrCost;
                netModelItem.taskId = String.valueOf(hearId);
                netModelItem.traceId = traceId;
                netModelItem.channelType = connectType;
                netModelItem.isH5 = isBackupRequest;
                netModelItem.vip = vip;
                netModelItem.exceptionMsg = exceptionMsg;
                NetModelDispatcher.dispatch(netModelItem);
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "create netModelItem error:%s",
                    SafeCollections.getStackTraceString(throwable));
        }

        // A value of -1 marks a missing channel record in the log.
        long okhttpId = -1;
        if (multiActiveInfo != null) {
            okhttpId = multiActiveInfo.requestId;
        }
        Logger2.info("RequestTimeCostMonitor", "%d, %d,heraId:%d ,rqId:%d ,lastChannel:%s,channelType:%s ,statusCode:%d,reportCode:%d ,reportApi:%s ,isH5:%s ,method:%s ,netId:%d,"
                + "realUseDualNetwork:%s,allCost:%d,respCost:%d ,netCost:%d ,svrCost:%d "
                + ", executeGap:%d ,jsonParseCost:%d ,callbackGap:%d ,vip:%s, cip:%s ,ipSource:%s,traceId:%s,exceptionMsg:%s",
                pid, cost, hearId, okhttpId, lastChannel, connectType, statusCode, code, reportApi, isBackupRequest,
                method, netId, realUseDualNetworkEnhance,
                allCost, waitConnectCost, netCost, svrCost, executeCost, parseCost, callbackCost, vip, cip, ipSource,
                traceId, exceptionMsg);

    }

    private void reportCostByType(int connetType, boolean lastChannel, RequestDetail requestDetailModel,
            String traceId, String method, boolean isBackupRequest, int hearId, long cost) {
        int pid = getPid();
        int statusCode;
        int code;
        long allCost;
        long executeCost;
        long parseCost;
        long callbackCost;
        long netCost = 0;
        long svrCost = 0;
        long netId = requestDetailModel.netId;
        String enhanceNetRes = requestDetailModel.enhanceNetRes;
        boolean realUseDualNetworkEnhance = false;
        String channelType = "";
        String ipSource = "0";
        String vip = "";
        String cip = requestDetailModel.clientIp;
        String reportApi = TextUtils.isEmpty(requestDetailModel.url) ? "" : UrlUtils2.toReportApi(requestDetailModel.url);
        String exceptionMsg = TextUtils.isEmpty(requestDetailModel.exceptionMsg) ? "" : requestDetailModel.exceptionMsg;
        long waitConnectCost = 0;
        long sendCost = 0;
        // type 1 goes through okhttp or pnet, type 6 through titan
        if (connetType == 1) {
            // Unlike reportConnectCost, this check only needs both timestamps to be positive. It
            // does not check their order, so an end before its start yields a negative span.
            if (requestDetailModel.pnetRespStart > 0 && requestDetailModel.pnetRespEnd > 0) {
                waitConnectCost = requestDetailModel.pnetRespEnd - requestDetailModel.pnetRespStart;
            }

            // A retry model takes precedence over the pnet model. When it is present the channel
            // is reported as okhttp, even if pnet details also exist.
            RequestDetail.RetryDetailModel retryDetailModel = requestDetailModel.getRetryDetailModel();
            PnetDetailModelItem pnetDetailModel = null;
            if (requestDetailModel.pnetDetailModel != null) {
                pnetDetailModel = requestDetailModel.pnetDetailModel.getLastPnetDetailModel();
            }
            if (retryDetailModel != null) {
                if (retryDetailModel.sendStart > 0 && retryDetailModel.sendEnd > 0) {
                    sendCost = retryDetailModel.sendEnd - retryDetailModel.sendStart;
                }
                svrCost = retryDetailModel.serverCost;
                if (sendCost > 0 && svrCost > 0) {
                    netCost = sendCost - svrCost;
                } else {
                    netCost = sendCost;
                }
                channelType = "okhttp";
                code = retryDetailModel.statusCode;
                statusCode = retryDetailModel.statusCode;
                if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                    code = requestDetailModel.lastChannelCode;
                }
                // The retry's ipSource is kept only when the DNS host equals the connected host;
                // otherwise, or when it is null, "0" is used before the legacy mapping.
                String u = TextUtils.equals(retryDetailModel.dnsHost,
                        retryDetailModel.connectHost) ? retryDetailModel.ipSource : "0";
                ipSource = u == null ? "0" : u;
                ipSource = mapLegacyNetCode(ipSource);
                vip = retryDetailModel.ip;
                realUseDualNetworkEnhance = retryDetailModel.realUseDualNetworkEnhance;
            } else if (pnetDetailModel != null) {
                // The send span is 0 unless both timestamps are positive. Server cost is then
                // subtracted only when both values are positive.
                netCost = requestDetailModel.pnetSendEnd <= 0 || requestDetailModel.pnetSendStart <= 0 ? 0
                        : requestDetailModel.pnetSendEnd - requestDetailModel.pnetSendStart;
                svrCost = requestDetailModel.pnetServerCost;
                if (netCost > 0 && svrCost > 0) {
                    netCost = netCost - svrCost;
                }

                channelType = "pnet";
                code = requestDetailModel.pnetStatusCode;
                statusCode = requestDetailModel.pnetStatusCode;
                if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                    code = requestDetailModel.lastChannelCode;
                }
                ipSource = String.valueOf(pnetDetailModel.dnsType);
                vip = pnetDetailModel.ip;
                realUseDualNetworkEnhance = pnetDetailModel.realUseDualNetworkEnhance;
            } else {
                code = 0;
                statusCode = 0;
            }
        } else if (connetType == 6) {

            channelType = "titan";
            if (requestDetailModel.titanRespStart > 0 && requestDetailModel.titanRespEnd > 0) {
                waitConnectCost = requestDetailModel.titanRespEnd - requestDetailModel.titanRespStart;
            }

            netCost = requestDetailModel.titanSendStart <= 0 || requestDetailModel.titanSendEnd <= 0 ? 0
                    : requestDetailModel.titanSendEnd - requestDetailModel.titanSendStart;
            svrCost = requestDetailModel.titanServerCost;
            if (netCost > 0 && svrCost > 0) {
                netCost = netCost - svrCost;
            }

            code = requestDetailModel.titanStatusCode;
            statusCode = requestDetailModel.titanStatusCode;
            if (requestDetailModel.lastChannelCode != 0 && lastChannel) {
                code = requestDetailModel.lastChannelCode;
            }
        } else {
            Logger2.error("RequestTimeCostMonitor", "not support connectType:%s", connetType);
            // Here the code comes from errorCode while statusCode is 0. reportConnectCost instead
            // uses channelErrorCode for both.
            code = requestDetailModel.errorCode;
            statusCode = 0;
            channelType = "unknown";
        }

        allCost = requestDetailModel.endTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.endTime - requestDetailModel.startTime;
        executeCost = requestDetailModel.executeTime <= 0 || requestDetailModel.startTime <= 0 ? 0
                : requestDetailModel.executeTime - requestDetailModel.startTime;

        if (requestDetailModel.customCallback) {
            parseCost = requestDetailModel.customParseCost;
            callbackCost = requestDetailModel.customCallbackEnd <= 0 || requestDetailModel.customCallbackStart <= 0 ? 0
                    : requestDetailModel.customCallbackEnd - requestDetailModel.customCallbackStart;
        } else {
            parseCost = requestDetailModel.parseCost;
            callbackCost = requestDetailModel.callbackEnd <= 0 || requestDetailModel.callbackStart <= 0 ? 0
                    : requestDetailModel.callbackEnd - requestDetailModel.callbackStart;
        }
        try {
            if (NetModelDispatcher.isDebugMode()) {
                NetModelItem netModelItem = new NetModelItem();
                netModelItem.host = UrlUtils2.getHost(reportApi);
                netModelItem.scheme = UrlUtils2.getScheme(reportApi);
                netModelItem.path = UrlUtils2.getPath(reportApi);
                netModelItem.method = method;
                netModelItem.requestBody = requestDetailModel.requestBody;
                netModelItem.requestHeaderList = requestDetailModel.requestHeaderList;
                netModelItem.isSuccessful = code >= 200 && code < 300;
                netModelItem.code = code;
                netModelItem.respBody = requestDetailModel.respBody;
                netModelItem.respHeaderList = requestDetailModel.respHeaderList;
                netModelItem.requestStartTs = requestDetailModel.requestStartTs;
                netModelItem.allCost = allCost;
                netModelItem.respCost = waitConnectCost;
                netModelItem.netCost = netCost;
                netModelItem.svrCost = svrCost;
                netModelItem.taskId = String.valueOf(hearId);
                netModelItem.traceId = traceId;
                netModelItem.channelType = channelType;
                netModelItem.isH5 = isBackupRequest;
                netModelItem.vip = vip;
                netModelItem.exceptionMsg = exceptionMsg;
                NetModelDispatcher.dispatch(netModelItem);
            }
        } catch (Throwable throwable) {
            Logger2.error("RequestTimeCostMonitor", "create netModelItem error:%s",
                    SafeCollections.getStackTraceString(throwable));
        }

        Logger2.info("RequestTimeCostMonitor", "%d, %d,heraId:%d ,connetType:%s ,statusCode:%d,reportCode:%d ,reportApi:%s ,isH5:%s ,method:%s ,netId:%d,"
                + "enhanceRes:%s,realUseDualNetwork:%s,allCost:%d,respCost:%d ,netCost:%d ,svrCost:%d "
                + ", executeGap:%d ,jsonParseCost:%d ,callbackGap:%d ,vip:%s, cip:%s ,ipSource:%s,traceId:%s,exceptionMsg:%s",
                pid, cost, hearId, channelType, statusCode, code, reportApi, isBackupRequest,
                method, netId, enhanceNetRes, realUseDualNetworkEnhance,
                allCost, waitConnectCost, netCost, svrCost, executeCost, parseCost, callbackCost, vip,
                cip, ipSource, traceId, exceptionMsg);
    }

    private int getPid() {
        if (cachedIndex == -1) {
            cachedIndex = Process.myPid();
        }
        return cachedIndex;
    }

    /**
     * A record is reported only once its request is done. Every reporting branch first removes the
     * traceId from pendingRecords, so the delayed task from scheduleClear later finds nothing and
     * raises no timeout error. With an empty traceId nothing is removed and nothing is reported.
     */
    private void reportRecord(RequestRecord record) {
        if (record == null || !record.requestDone || record.requestDetailModel == null) {
            return;
        }
        List<ChannelInfo> channelInfoList = record.requestDetailModel.channelInfoList;
        ChannelInfo mainChannelInfo = null;
        boolean hasEnableTitan = false;
        if (record.requestDetailModel.multiChannel) {
            if (channelInfoList != null && SafeCollections.size(channelInfoList) > 0) {
                Iterator<ChannelInfo> it = SafeCollections.iterator(channelInfoList);
                while (it.hasNext()) {
                    ChannelInfo info = it.next();
                    if (info != null) {
                        if (TextUtils.equals(ChannelConstants.ChannelType.titan.getLabel(), info.config.channelType)) {
                            if (info.config.enabled) {
                                hasEnableTitan = true;
                            }
                        }
                        // If several channels are marked main, the last one wins; if none is,
                        // mainChannelInfo stays null.
                        if (info.isMain) {
                            mainChannelInfo = info;
                        }
                    }
                }
            }

            // With an enabled titan channel, the report waits until the long-link time has been
            // collected. Until then the record stays pending: a later call can report it, or
            // scheduleClear drops it once monitorLimit has passed.
            if (hasEnableTitan) {
                if (record.hasCollectedLongLinkTime) {
                    if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                        pendingRecords.remove(record.requestDetailModel.traceId);
                        reportApiNew(record, true, mainChannelInfo, channelInfoList);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                    pendingRecords.remove(record.requestDetailModel.traceId);
                    reportApiNew(record, false, mainChannelInfo, channelInfoList);
                }

            }
        } else if (record.requestDetailModel.viaLongLink
                || (record.requestDetailModel.longLinkFallback && record.requestDetailModel.longLinkAttempted)) {
            if (record.hasCollectedLongLinkTime) {
                if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                    pendingRecords.remove(record.requestDetailModel.traceId);
                    reportCmtv(record);
                }
            }
        } else if (record.requestDetailModel.longLinkAttempted && !record.requestDetailModel.longLinkFallback) {
            if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                pendingRecords.remove(record.requestDetailModel.traceId);
                reportCmtv(record);
            }
        } else {
            // Every remaining record is still removed and passed to reportCmtv.
            if (!TextUtils.isEmpty(record.requestDetailModel.traceId)) {
                pendingRecords.remove(record.requestDetailModel.traceId);
                Logger2.debug("RequestTimeCostMonitor", "specail scene,remove and ignore report:%s",
                        record.requestDetailModel.traceId);
                reportCmtv(record);
            }
        }
    }

    /**
     * After monitorLimit ms, a record still pending under this traceId counts as timed out. It is
     * removed and logged, and if the flag below allows, an error event with code 1 carries the
     * traceId and the record text. Records already reported are gone from the map, so the task
     * does nothing for them.
     */
    private void scheduleClear(final String traceId) {
        handler.postDelayed("RequestTimeCostMonitor#clearReqeustTimeOutModel", new NoLogRunnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(traceId)) {
                    RequestRecord record = pendingRecords.remove(traceId);
                    if (record != null) {
                        Logger2.error("RequestTimeCostMonitor", "clearReqeustTimeOutModel->traceId:%s", record.traceId);
                        // With feature C on, the lazily read flag decides, and its default is
                        // false. Otherwise the flow-control check decides, and its default is
                        // true.
                        boolean clearReport = OptNetUtils.isFeatureCEnabled() ? clearModelAbTest.getFlag()
                                : AbTestManager.getAbTest().isFlowControl("ab_clearReqeustTimeOutModel_report_marmot",
                                        true);
                        if (clearReport) {
                            Map<String, String> tags = new HashMap<>();
                            SafeCollections.put(tags, "traceId", traceId);
                            SafeCollections.put(tags, "modelMsg", record.toString());
                            // Both report styles send the same module id, error code 1 and tags;
                            // only the reporting API differs.
                            if (RequestMonitorHolder.getHelper().useNewReportStyle()) {
                                // 创建错误上报参数
                                ErrorReportParams errorReportParams = new ErrorReportParams.Builder()
                                        .setModule(RequestMonitorHolder.getHelper().getErrorCodeModule().moduleId)
                                        .setErrorCode(1)
                                        .setExtras(tags)
                                        .build();

                                // 上报错误
                                EventTracker.getErrorReporter().report(errorReportParams);
                            } else {
                                EventTracker.newErrorEvent()
                                        .module(RequestMonitorHolder.getHelper().getErrorCodeModule().moduleId)
                                        .errorCode(1)
                                        .payload(tags)
                                        .track();
                            }
                        }
                    }
                }
            }
        }, monitorLimit);
    }

    /**
     * Returns true only for a non-empty URL found in enableMonitorApiPaths; a null or empty URL
     * gives false.
     */
    private boolean isIgnored(String url) {
        if (!TextUtils.isEmpty(url)) {
            return enableMonitorApiPaths.contains(url);
        }
        return false;
    }
}
