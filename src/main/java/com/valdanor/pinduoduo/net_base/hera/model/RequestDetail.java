package com.valdanor.pinduoduo.net_base.hera.model;

import android.util.Pair;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-request record of timings, results and network details. It travels as a typed tag on the
 * okhttp Request, is filled by QuickCall, the interceptors and the event listeners, and is read by
 * the cost monitor when the request ends.
 */
public class RequestDetail {
    private static final String TAG = "RequestDetail";

    public int retryCount;
    public List<RetryDetailModel> retryDetailModels = new ArrayList<>();
    public String traceId;
    public int retryIndex;
    public long retryInterceptorStartTime;
    public boolean hitNeedReturn;
    public long parseCost;
    public long startTime;
    public boolean isPrimary = true;
    public long primaryStartTime;
    public long responseTime;
    public long finalResponseTime;
    public String finalErrorMsg;
    public String resultErrorMsg;
    public int finalCode;
    public int resultCode;
    public int secondaryResultCode;
    public String secondaryErrorMsg;
    public long callbackTime;
    public long finishTime;
    public String requestKey;
    public boolean needReport;
    public boolean traceIdGenerated;
    public boolean needApiMonitor;
    public long requestTimeout;
    public long callbackPostTime;
    public long mainCallbackStartTime;
    public long callbackStartTime;
    public long quickCallCallbackStartTime;
    public long callbackInvokeTime;
    public boolean callbackOnMain;
    public boolean fastWebBackup;
    public NetworkOptExpModel netConfig = new NetworkOptExpModel();
    public MultiActiveInfo multiActiveInfo;
    public String multiSet;
    public String cacheHit;
    public String ruleId;
    public String ruleVersion;
    public String configVersion;
    public String hostReplaced;
    public String redirectHost;
    public String multiActiveExtra;
    public Map<String, Long> numberExtras = new HashMap<>();
    public Map<String, String> stringExtras = new HashMap<>();
    public long multiActiveStartTime;
    public long multiActiveEndTime;
    public boolean compatFlag;
    public int threadId;
    public long requestStartTime;
    public long requestStartTimeMillis;
    public int recentRequestCount;
    public String continuousRequest;
    public String recentCostInfo;
    public String method;
    public String url;
    public String platform;
    public String srcPageId;
    public String requestBody;
    public String requestHeaders;
    public String clientIp;
    public String cip;
    public String chiruOrg;
    public String titanFlag;
    public boolean b3Trace;
    public Map<String, String> gwExt = new HashMap<>();
    public int errorCode;
    public String responseBody;
    public String responseHeaders;
    public boolean usedPnet;
    public PnetDetailModel pnetDetailModel;
    public ResolveInfo resolveInfo;
    public long signatureCost;
    public boolean hasSignature;
    public long antiTokenCost;
    public boolean hasAntiToken;
    public Map<String, String> detailExtra = new HashMap<>();
    public long yakTimeStamp;
    public boolean fallbackToOrigin;
    public long cookieAttachCost;
    public long recvStartTime;
    public long recvEndTime;
    public long sendStartTime;
    public long pnetTotalCost;
    public String pnetUrl;
    public Map<String, Long> detailValues = new HashMap<>();
    public long cookieSaveCost;
    public String requestUrl;
    public boolean degradedToShortLink;
    public boolean longLinkRedirected;
    public boolean longLinkFinal;
    public int statusCode;
    public long prepareRequestCost;
    public ShardInfo shardInfo;
    public NetworkOptExpModel networkOptExpModel = netConfig;
    public long interceptStartTime;
    public long longLinkSkipTime;
    public long titanCallbackTime;
    public long interceptEndTime;
    public long serverCost;
    public long responseHandleCost;
    public long longLinkSignCost;
    public boolean longLinkSignWrapped;
    public long longLinkAntiTokenCost;
    public boolean longLinkAntiTokenWrapped;
    public NetworkOptExpModel abConfig = netConfig;
    public long assembleInfoEndTime;
    public long enqueueTime;
    public boolean useLongLink;
    public long longLinkSendTs;
    public long longLinkRespTs;
    public boolean hasSend;
    public long parseResponseCost;
    public long requestTime;
    public String source;
    public List<ConnectEntry> connectEntries = new ArrayList<>();
    public boolean multiLink;
    public boolean useQuic;
    public boolean quicAttempted;
    public String exceptionMsg;
    public int lastChannelCode;
    public int channelErrorCode;
    public long endTime;
    public long executeTime;
    public boolean customCallback;
    public long customParseCost;
    public long customCallbackEnd;
    public long customCallbackStart;
    public long callbackEnd;
    public long callbackStart;
    public long requestStartTs;
    public long netId;
    public String enhanceNetRes;
    public long pnetRespStart;
    public long pnetRespEnd;
    public long pnetSendEnd;
    public long pnetSendStart;
    public long pnetServerCost;
    public int pnetStatusCode;
    public long titanRespStart;
    public long titanRespEnd;
    public long titanSendStart;
    public long titanSendEnd;
    public long titanServerCost;
    public int titanStatusCode;
    public List<ChannelInfo> channelInfoList = new ArrayList<>();
    public boolean multiChannel;
    public boolean viaLongLink;
    public boolean longLinkFallback;
    public boolean longLinkAttempted;
    public boolean needReturn;
    public boolean needReturnReported;
    public boolean isQuickCall;
    public long customTimeout;
    public long quickCallCustomTimeout;
    public boolean verifyAuthRetry;
    public boolean useCurrentEndState;
    public String endForeground;
    public String endNet;
    public String startForeground;
    public String startNet;
    public long hcCallbackTime;
    public long hcHandleRespTime;
    public long qcCallbackTime;
    public long qcHandleRespTime;
    public long pnetCallbackTime;
    public long pnetHandleRespTime;
    public long callbackEndTime;
    public long qcParseJsonCost;
    public long hcParseJsonCost;
    public long preHandleEndTime;
    public long llStartTime;
    public long llEndTime;
    public long llPrecheckEndTime;
    public long llImpStartTime;
    public long llImpEndTime;
    public long llTaskEndTime;
    public long slStartTime;
    public long slEndTime;
    public long slPrecheckEndTime;
    public long extraAntiTokenCost;
    public long extraWrapSignCost;
    public long wrapSignCost;
    public List<RetryDetailModel> retryDetails = retryDetailModels;
    public boolean antiTokenUsed;
    public boolean extraAntiTokenUsed;
    public boolean wrapSignUsed;
    public boolean extraWrapSignUsed;
    public int bizCode;
    public boolean useShortLink;
    public boolean triedLongLink;
    public String channelHost;
    public int responseCode;
    public String isMultiSet;
    public String cacheStateGslb;
    public String cacheStateHttpDns;
    public long pnetNativeTotalCost;
    public long slImpEndTime;
    public String llChannelHost;
    public String llUrl;
    public String matchEnhanceCondition;
    public Map<String, String> extTagMap = new HashMap<>();
    public boolean qcCallbackOnMain;
    public boolean hcCallbackOnMain;
    public boolean usePnet;
    public String isSyncGslb;
    public String enhanceResult;
    public Map<String, String> extStringMap = new HashMap<>();
    public Map<String, Long> extLongMap = new HashMap<>();
    public ReportDataProvider reportDataProvider;
    public String novaUidState;
    public long processAliveTime;
    public int currentRetryIndex;
    public long compressSize;
    public long decompressSize;
    public long decompressCost;
    public long activeThreadSize;
    public long activeThreadSizeCost;
    public long pnetCookieReadCost;
    public long pnetCookieWriteCost;
    public long llCookieReadCost;
    public long llCookieWriteCost;
    public String respContentEncoding;
    public boolean isPreheatingScene;
    public boolean isValidPreheating;
    public String parseType;
    public boolean reportLongLinkApi;
    public int llErrorCode;
    public boolean isUrgent;
    public String realClientIp;
    public int pnetErrorCode;
    public boolean manualError;
    public boolean manualErrorByBiz;
    public boolean isQuickCallback;
    public long hcCustomTimeout;
    public long qcCustomTimeout;
    public String foreground;
    public String netType;
    public long hcCallbackEndTime;
    public long hcCallbackStartTime;
    public long qcCallbackEndTime;
    public long qcCallbackStartTime;
    public long prehandleEndTime;
    public long impEndTime;
    public int respCode;
    public Map<String, String> extraTags = new HashMap<>();
    public Map<String, String> extraReportDatas = new HashMap<>();
    public Map<String, Long> extraLongDatas = new HashMap<>();
    public long procAliveTime;
    public boolean isCrash;
    public boolean isCallbackCrash;
    public String sampleRule;
    public boolean forceReport;
    public String processName;
    public String networkType;
    public String bizTag;
    public String endGround;
    public String titanVersion;
    public String realCip;
    public String cacheCip;
    public int titanErrorCode;
    public boolean isPnetRequest;
    public String multiSetFlag;
    public boolean heldForVerifyRetry;
    public long failureTs;
    public Map<String, String> extraInfo = new HashMap<>();
    public DnsInfo dnsInfo;
    public Map<String, String> gslbExtraMap = new HashMap<>();
    public long nativeEndTs;
    public long callbackStartTs;


    /**
     * One entry per attempt made by RetryInterceptor.
     */
    public static class RetryDetailModel {
        public String errorMessage;
        public long attemptCount;
        public boolean ignoreRetry;
        public long retryCount;
        public long sentTime;
        public boolean retriedAfterSent;
        public String url;
        public int code;
        public long tcpHandshakeCost;
        public long transferCost;
        public long responseTime;
        public long requestTime;
        public long signCost;
        public long antiTokenCost;
        public boolean signWrapped;
        public boolean antiTokenWrapped;
        public String connectionNetworkState;
        public String ipType;
        public String ip;
        public String ipv6;
        public String ipTypeUniqueMark;
        public long sendStart;
        public long sendEnd;
        public long serverCost;
        public int statusCode;
        public String dnsHost;
        public String connectHost;
        public String ipSource;
        public boolean realUseDualNetworkEnhance;
        public long wrapSignCost;
        public boolean antiTokenUsed;
        public boolean wrapSignUsed;
        public int errorCode;
        public long dnsEndTime;
        public long dnsStartTime;
        public long sendBodyEndTime;
        public long sendBodyStartTime;
        public long sendHeaderEndTime;
        public long sendHeaderStartTime;
        public long recvEndTime;
        public long recvStartTime;
        public long transferEndTime;
        public long transferStartTime;
        public long tlsEndTime;
        public long tlsStartTime;
        public long connectFinishTime;
        public long connectStartTime;
        public long connectEndTime;
        public String vip;
        public long sendSize;
        public long recvSize;
        public String expectedIpType;
        public String actualIpType;
        public long networkEndTime;
        public long networkStartTime;
        public int innerRetryCount;
        public boolean requestSentAndRetry;
        public String reuseLink;
        public long networkCost;
        public long requestHeadersStart;
        public long requestHeadersEnd;
        public long requestBodyStart;
        public long requestBodyEnd;
        public long requestBodySize;
        public long responseHeadersStart;
        public long responseHeadersEnd;
        public boolean is3xx;
        public long responseBodyStart;
        public long responseBodyEnd;
        public long responseBodySize;
        public long connectStart;
        public long connectFailedTime;
        public String networkType;
        public String networkTypeUniqueMark;
        public String isIP;
        public long connectEnd;
        public String dnsUuid;
        public String traceId;
        public int retryIndex;

        public RetryDetailModel(String traceId, int retryIndex) {
            this.traceId = traceId;
            this.retryIndex = retryIndex;
        }
    }

    public static class ResolveInfo {

        public List<String> preResolvedIps;
        public String primaryDns;
        public String secondaryDns;
        public String cname;
        public List<String> ipList;
    }

    public static class ShardInfo {

        public String shardKey;
        public String shardValue;
        public String shardCate;
        public List<String> assistInfo;
    }

    public static class DnsInfo {

        public String host;
        public List<String> multiActiveIps;
        public String group;
        public String tag;
        public String scene;
        public List<String> activeIps;
    }

    /**
     * Extra report data a caller attaches to its request: string fields and long fields.
     */
    public interface ReportDataProvider {
        Pair<HashMap<String, String>, HashMap<String, Long>> getReportData();
    }

    /**
     * The model of the attempt in progress, i.e. the last one RetryInterceptor added.
     */
    public RetryDetailModel getRetryDetailModel() {
        synchronized (retryDetailModels) {
            int size = retryDetailModels.size();
            return size > 0 ? retryDetailModels.get(size - 1) : null;
        }
    }

    public RetryDetailModel getLastRetryDetail() {
        return getRetryDetailModel();
    }

    public RetryDetailModel getRetryDetail() {
        return getRetryDetailModel();
    }

    public void appendLog(String tag, String msg) {
        Logger2.info(TAG, "traceId:%s %s:%s", traceId, tag, msg);
    }

    public void addLog(String tag, String msg) {
        appendLog(tag, msg);
    }

    public void buildConnectEntries() {
    }
}
