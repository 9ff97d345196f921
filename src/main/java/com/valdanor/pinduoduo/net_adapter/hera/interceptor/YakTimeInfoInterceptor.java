/*
 * Signs each request and adds an anti-token unless the request Options opt out. It records these
 * costs and the connected IP in the call's retry detail, then adds that IP as a vip header before
 * proceeding. After the response it passes the measured network time to processYakTimeInfo. That
 * method reads the yak-timeinfo header, estimates the current server time, and corrects the local
 * clock through TimeStamp, NtpTimeService, or both. processYakTimeInfo is static and is also
 * called from LongLinkInterceptor. The two sync methods are static synchronized, so corrections
 * from concurrent calls run one at a time.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.net.Network;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.arch.quickcall.hera.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.http.DnsDetail;
import com.valdanor.pinduoduo.http.PddInetSocketAddress;
import com.valdanor.pinduoduo.net_adapter.hera.SyncDateHelper;
import com.valdanor.pinduoduo.net_base.hera.AggregatedConfigManager;
import com.valdanor.pinduoduo.net_base.hera.LazyAbFlag;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_base.hera.util.IpAddressUtils;
import com.valdanor.pinduoduo.net_interface.hera.NtpTimeService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

public class YakTimeInfoInterceptor implements Interceptor {

    /**
     * When feature C is on, these flags are read instead of direct AbTestManager.isFlowControl
     * lookups on the same keys.
     */
    private static final LazyAbFlag yakTimeInfoSyncFlag = new LazyAbFlag("ab_yak_timeinfo_sync_timestamp_enable_5150", true, false);

    private static final LazyAbFlag ntpCorrectFlag = new LazyAbFlag("ab_correct_time_with_ntp_service_5430", true, false);

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Wall-clock start; preCost below runs from here up to the send and covers signing, the
        // anti-token and the IP lookup.
        long t0 = System.currentTimeMillis();
        Request realRequest = chain.request();
        Call call = chain.call();
        // Stock okhttp calls are not bound to an Android Network, so network stays null and the
        // connection network state below is not recorded.
        Network network = null;
        // Per-attempt record for the call; when it is null, costs and IP are not recorded
        // anywhere.
        RequestDetail.RetryDetailModel retryDetailModel = RequestDetailUtils.getRetryDetailModel(chain.call());
        long signCost = 0L;
        long antiCnst = 0L;
        try {
            // The signature is added first and the anti-token second, both into the same builder;
            // realRequest stays the unsigned request until builder.build() below.
            Request.Builder builder = realRequest.newBuilder();
            long t1 = SystemClock.elapsedRealtime();
            QuickCallBizLogic.getInstance().wrapSignature(builder, realRequest);
            signCost = SystemClock.elapsedRealtime() - t1;
            // 配置不为空并且skipAntiToken为true则不使用AntiToken
            Options options = realRequest.tag(Options.class);
            boolean skipAntiToken = (options != null && options.isSkipAntiToken());
            if (!skipAntiToken) {
                // 配置为空表示需要强制使用AntiToken
                boolean isForceAntiToken = (options == null || Boolean.parseBoolean(options.getOption("isForceAntiToken")));
                long t2 = SystemClock.elapsedRealtime();
                QuickCallBizLogic.getInstance().wrapAntiToken(builder, realRequest, isForceAntiToken);
                antiCnst = SystemClock.elapsedRealtime() - t2;
            }
            // Both wrapped flags are set to true even when the anti-token was skipped; in that
            // case its cost stays 0.
            if (retryDetailModel != null) {
                retryDetailModel.signCost = signCost;
                retryDetailModel.antiTokenCost = antiCnst;
                retryDetailModel.signWrapped = true;
                retryDetailModel.antiTokenWrapped = true;
            }
            realRequest = builder.build();
            Connection connection = chain.connection();
            if (!skipAntiToken && network != null && connection instanceof RealConnection) {
                if (retryDetailModel != null) {
                    retryDetailModel.connectionNetworkState = String.valueOf(network);
                }
            }
            // Defaults are used when no route address is known: empty IP, ip type 0 and empty
            // mark. An empty IP also means no vip header is added.
            String curIp = "";
            int ipType = 0;
            String ipTypeUniqueMark = "";
            if (connection == null || connection.route() == null || connection.route().socketAddress() == null) {
                Logger2.e("ContainerNetworkInterceptor", "connection is null, requestUrl:%s", realRequest.url());
            } else {
                //不为空的话才能进行一些分析日志的处理
                InetSocketAddress inetSocketAddress = connection.route().socketAddress();
                if (inetSocketAddress != null) {
                    Logger2.i("ContainerNetworkInterceptor", "ConnectionInfo：%s", connection.toString());
                    // The DNS ip type and mark come only from PddInetSocketAddress, which carries
                    // the DnsDetail of the resolution; any other address type keeps the defaults
                    // and logs a warning.
                    if (inetSocketAddress instanceof PddInetSocketAddress) {
                        DnsDetail dnsDetail = ((PddInetSocketAddress) inetSocketAddress).dnsDetail;
                        if (dnsDetail != null) {
                            ipType = dnsDetail.ipType;
                            ipTypeUniqueMark = dnsDetail.ipTypeUniqueMark;
                        }
                    } else {
                        Logger2.w("ContainerNetworkInterceptor", "miss PddInetSocketAddress,url:%s", realRequest.url());
                    }
                    InetAddress inetAddress = inetSocketAddress.getAddress();
                    if (inetAddress != null) {
                        curIp = SensitiveApiGuard.getHostAddress(inetAddress);
                    }
                }
            }
            //记录IP的信息
            if (retryDetailModel != null) {
                retryDetailModel.ipType = String.valueOf(ipType);
                retryDetailModel.ip = curIp;
                // ipv6 is stored as the string 1 or 0.
                retryDetailModel.ipv6 = IpAddressUtils.isIpv6(curIp) ? "1" : "0";
                retryDetailModel.ipTypeUniqueMark = ipTypeUniqueMark;
            }
            // t3 marks the send; t4 - t3 is the network cost handed to time sync.
            long t3 = System.currentTimeMillis();
            if (!TextUtils.isEmpty(curIp)) {
                realRequest = realRequest.newBuilder().header("vip", curIp).build();
                Logger2.i("ContainerNetworkInterceptor", "addvip:%s", curIp);
            }

            Response response = chain.proceed(realRequest);
            long t4 = System.currentTimeMillis();
            long preCost = t3 - t0;
            // Only slow calls are logged: more than 500 ms of preparation or more than 1000 ms on
            // the network.
            if (preCost > 500 || t4 - t3 > 1000) {
                Logger2.i("ContainerNetworkInterceptor", "preCost:%d ,networkCost:%d", preCost, (t4 - t3));
            }
            processYakTimeInfo(t4 - t3, response);
            Logger2.v("ContainerNetworkInterceptor", "url:%s apiNetCost:%d, processYakTimeInfo cost:%d", realRequest.url(), (t4 - t3), System.currentTimeMillis() - t4);
            if (options == null) {
                Logger2.e("ContainerNetworkInterceptor", "callOption is null, request:%s", realRequest.toString());
            }
            return response;
        } catch (Exception exception) {
            String urlStr = (realRequest.url() == null ? "null" : realRequest.url().toString());
            try {
                String connStr = (chain.connection() == null ? "null" : chain.connection().toString());
                Logger2.e("ContainerNetworkInterceptor", "url:%s, connStr:%s, e:%s", urlStr, connStr, exception.toString());
            } catch (Throwable t) {
                Logger2.e("ContainerNetworkInterceptor", "url:%s, exception again:%s", urlStr, t.toString());
            }
            throw exception;
        }
    }

    /**
     * Both branches read the same AB key with default true and require SyncDateHelper to allow the
     * host; feature C only changes how the flag is read.
     */
    public static boolean shouldSyncTimeInfo(String host) {
        boolean result = false;
        if (OptNetUtils.isFeatureCEnabled()) {
            result = yakTimeInfoSyncFlag.getFlag() && SyncDateHelper.getInstance().isHostAllowed(host);
        } else {
            result = AbTestManager.getAbTest().isFlowControl("ab_yak_timeinfo_sync_timestamp_enable_5150", true) &&
                    SyncDateHelper.getInstance().isHostAllowed(host);
        }
        return result;
    }

    public static void processYakTimeInfo(long apiNetCost, Response response) {

        // A zero or negative cost gives no usable timing, so nothing is synced.
        if (apiNetCost <= 0) {
            return;
        }

        // Every exception in this method is caught and logged, so time sync never fails the
        // request that produced the response.
        try {
            boolean feature_c = OptNetUtils.isFeatureCEnabled();
            if (response == null || response.request() == null) {
                return;
            }

            if (!shouldSyncTimeInfo(response.request().url().host())) {
                return;
            }

            // There are two independent thresholds, each 1000 ms by default. V1 comes from remote
            // config, or from aggregated config under feature C. V2 comes from NtpTimeService
            // unless feature C is on. The sample is dropped only when the cost exceeds both, and
            // each sync path below runs only if its own threshold passed.
            long validNetCostThreshold = feature_c ? AggregatedConfigManager.getInstance().getLong(AggregatedConfigManager.AggregatedConfigKey.yak_timeinfo_sync_net_threshold, 1000L) : NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("Network.yak_timeinfo_sync_net_threshold", "1000"), 1000L);
            boolean isValidNetCost = apiNetCost <= validNetCostThreshold;
            long validNetCostThresholdV2 = feature_c ? AggregatedConfigManager.getInstance().getLong(AggregatedConfigManager.AggregatedConfigKey.yak_timeinfo_sync_net_threshold_v2, 1000L) : NtpTimeService.getInstance().getThresholdMills();
            boolean isValidNetCostV2 = apiNetCost <= validNetCostThresholdV2;
            if (!isValidNetCost && !isValidNetCostV2) {
                Logger2.i("ContainerNetworkInterceptor", "processYakTimeInfo but apiNetCost:%d exceed validNetCostThreshold:%d v2:%d, url:%s",
                        apiNetCost, validNetCostThreshold, validNetCostThresholdV2, response.request().url());
                return;
            }
            String yakTimeInfoStr = response.header("yak-timeinfo");
            if (TextUtils.isEmpty(yakTimeInfoStr)) {
                return;
            }

            // The header holds the server timestamp and the server processing time separated by a
            // pipe. The pipe is escaped because split takes a regex. Any other field count is
            // logged and ignored.
            String[] data = yakTimeInfoStr.split("\\|");
            if (data != null && data.length == 2) {
                long serverTimeStamp = NumberParser.parseLong(data[0], -1L);
                long serverProcessTime = NumberParser.parseLong(data[1], -1L);
                // 单程网络耗时按(总耗时 - 服务端处理耗时) / 2 估算
                long networkDelay = (apiNetCost - serverProcessTime) / 2;
                // Worked example: apiNetCost 300 with header 1000000|100 gives networkDelay (300 -
                // 100) / 2 = 100, and estimateCurTimeStamp 1000000 + 100 + 100 = 1000200. A field
                // that fails to parse becomes -1 and fails the check below.
                long estimateCurTimeStamp = serverTimeStamp + networkDelay + serverProcessTime;
                if (serverTimeStamp > 0 && serverProcessTime >= 0 && estimateCurTimeStamp > 0) {
                    if (isValidNetCost) {
                        long trySyncDelta = feature_c ? AggregatedConfigManager.getInstance().getLong(AggregatedConfigManager.AggregatedConfigKey.yak_timeinfo_try_sync_delta, 500) : NumberParser.parseLong(ConfigServiceProxy.getInstance().getConfiguration("Network.yak_timeinfo_try_sync_delta", "500"), 500L);
                        trySyncTimeStamp(estimateCurTimeStamp, trySyncDelta, response.request().url().toString(), response.protocol());
                    }
                    // V2 also requires the NTP-correction AB flag and receives networkDelay as the
                    // error bound of this sample.
                    if (isValidNetCostV2 && (feature_c ? ntpCorrectFlag.getFlag() : AbTestManager.getAbTest().isFlowControl("ab_correct_time_with_ntp_service_5430", true))) {
                        long trySyncDeltaV2 = feature_c ? AggregatedConfigManager.getInstance().getLong(AggregatedConfigManager.AggregatedConfigKey.yak_timeinfo_try_sync_delta_v2, 500) : NtpTimeService.getInstance().getTrySyncDeltaMills();
                        trySyncTimeStampV2(networkDelay, estimateCurTimeStamp, trySyncDeltaV2, response.request().url().toString(), response.protocol());
                    }
                } else {
                    Logger2.w("ContainerNetworkInterceptor", "invalid serverTimeStamp:%d, serverProcessTime:%d, estimateCurTimeStamp:%d, url:%s, header:%s",
                            serverTimeStamp, serverProcessTime, estimateCurTimeStamp, response.request().url(), response.headers());
                }
            } else {
                Logger2.w("ContainerNetworkInterceptor", "invalid yakTimeInfoStr:%s, url:%s, headers:%s",
                        yakTimeInfoStr, response.request().url(), response.headers());
            }
        } catch (Exception e) {
            Logger2.e("ContainerNetworkInterceptor", "processYakTimeInfo Exception:%s", Log.getStackTraceString(e));
        }

    }

    /**
     * Compares the estimate with the current local real time and resyncs TimeStamp only when they
     * differ by more than trySyncDelta. For example, now 1000900 against estimate 1000200 gives a
     * miss of 700, above the default 500, so a sync happens. The method is synchronized on the
     * class, so concurrent responses cannot interleave the read and the sync.
     */
    private synchronized static void trySyncTimeStamp(long estimateCurTimeStamp, long trySyncDelta, String url, Protocol protocol) {
        long nowTime = TimeStamp.getRealLocalTimeV2();
        long miss = nowTime - estimateCurTimeStamp;
        if (Math.abs(miss) > trySyncDelta) {
            TimeStamp.syncSvrTimeStamp(estimateCurTimeStamp);
            Logger2.i("ContainerNetworkInterceptor",
                    "trySyncTimeStamp clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s",
                    System.currentTimeMillis(), nowTime, estimateCurTimeStamp, trySyncDelta, miss, url, protocol);
        } else {
            Logger2.i("ContainerNetworkInterceptor",
                    "no need trySyncTimeStamp clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s",
                    System.currentTimeMillis(), nowTime, estimateCurTimeStamp, trySyncDelta, miss, url, protocol);
        }
    }

    /**
     * Resyncs NtpTimeService in three cases: its time differs from the estimate by more than
     * trySyncDelta, this sample's error bound (the one-way delay) is smaller than the stored round
     * trip, or the stored round trip is negative. For example, a stored round trip of 300 against
     * a delay of 100 triggers a sync even when the times agree, passing 100 as the bound.
     */
    private synchronized static void trySyncTimeStampV2(long maxTimeErrorRange, long estimateCurTimeStamp, long trySyncDelta, String url, Protocol protocol) {
        NtpTimeService.NtpTimeInfo nowTimeInfo = NtpTimeService.getInstance().getTimeInfo();
        if (Math.abs(nowTimeInfo.timestampMillis - estimateCurTimeStamp) > trySyncDelta || maxTimeErrorRange < nowTimeInfo.roundTripMillis || nowTimeInfo.roundTripMillis < 0) {
            NtpTimeService.getInstance().syncTime(estimateCurTimeStamp, maxTimeErrorRange);
            Logger2.i("ContainerNetworkInterceptor",
                    "trySyncTimeStampV2 clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s, maxTimeErrorRange:%s",
                    System.currentTimeMillis(), nowTimeInfo.timestampMillis, estimateCurTimeStamp, trySyncDelta, (nowTimeInfo.timestampMillis - estimateCurTimeStamp), url, protocol, maxTimeErrorRange);
        } else {
            Logger2.i("ContainerNetworkInterceptor",
                    "no need trySyncTimeStampV2 clientTime:%d, nowTime:%d, estimateCurTimeStamp:%d, trySyncDelta:%d, miss:%d, url:%s, protocol:%s, maxTimeErrorRange:%s",
                    System.currentTimeMillis(), nowTimeInfo.timestampMillis, estimateCurTimeStamp, trySyncDelta, (nowTimeInfo.timestampMillis - estimateCurTimeStamp), url, protocol, maxTimeErrorRange);
        }
    }

}
