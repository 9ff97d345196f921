/*
 * Collects one network call's timings and results from OkHttp's event callbacks into a single
 * CdnRequestMetrics owned by this listener, so one instance holds one call's figures. Start
 * callbacks stamp TimeUtil.now(), and the matching end callbacks have the metrics object compute
 * durations against those stamps. Connect outcomes also feed the per-domain failure counter in
 * CdnCounter, keyed by the domain from dnsStart and the IP from connectStart or
 * connectionAcquired. On failure, the client's pooled connections may be dropped when
 * AbControlManager enables eviction and StrategyManager lists the error code.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.manager2.AbControlManager;
import com.valdanor.basiccomponent.cdn.manager.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.CdnErrorConstants;
import com.valdanor.basiccomponent.cdn.util.TimeUtil;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.http.error.HttpErrorCodes;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class CdnEventListener extends EventListener {

    private final CdnRequestMetrics metrics;

    public CdnEventListener() {
        metrics = new CdnRequestMetrics("okhttp");
    }

    /**
     * Returns an empty string when there is no call, so callStart stores "" rather than null.
     */
    private String getRequestUrl(Call call) {
        if (call != null) {
            return call.request().url().toString();
        } else {
            return "";
        }
    }

    public CdnRequestMetrics getMetrics() {
        return metrics;
    }

    @Override
    public void callStart(Call call) {
        String requestUrl = getRequestUrl(call);
        // The full request URL goes into the remoteIp slot. Actual addresses are tracked
        // separately through lastRemoteIp and addRemoteIp.
        metrics.setRemoteIp(requestUrl);
        metrics.setCallStart(TimeUtil.now());
    }

    @Override
    public void callEnd(Call call) {
        metrics.recordCall(TimeUtil.now());
        // connectEnd clears the connect exception, so one still present here means the last
        // connect attempt failed yet the call completed. That case is flagged instead of being
        // reported as an error.
        String connectException = metrics.getConnectException();
        if (connectException != null) {
            metrics.setConnectException(null);
            metrics.setFirstFailedSecondReuse(true);
        }
        // A completed call sets sslResumed to true and clears any earlier call exception.
        // callFailed sets the opposite pair.
        metrics.setSslResumed(true);
        metrics.setCallException(null);

    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // The exception's toString text, or a fixed placeholder when there is none, is what gets
        // reported.
        String exptionMsg = ioe != null ? ioe.toString() : "null exception";
        metrics.recordCall(TimeUtil.now());
        metrics.setCallException(exptionMsg);
        metrics.setSslResumed(false);
        if (AbControlManager.getInstance().isEvictEnabled()) {
            // Eviction needs both the exception and the call, and the call must be
            // okhttp3.RealCall, the class whose client field evictIdleConnections reads by
            // reflection. The IOException is mapped to an error code, and StrategyManager decides
            // whether that code triggers eviction.
            if (ioe != null && call != null && "okhttp3.RealCall".equals(call.getClass().getName())) {
                int statusCode = HttpErrorCodes.getErrorCode(HttpErrorCodes.normalizeException(ioe));

                boolean shouldEvict = StrategyManager.isEvictClosedConnectionsCode(statusCode);
                if (shouldEvict) {
                    evictIdleConnections(call);
                }
            }
        }
    }

    /**
     * okhttp 3.12 can neither evict by host nor reach a call's client publicly, so the idle
     * connections of the call's client pool are all dropped.
     */
    private static void evictIdleConnections(Call call) {
        // Any reflection or pool failure, including a missing field or a null client, is swallowed
        // so the failure callback itself does not throw.
        try {
            java.lang.reflect.Field field = call.getClass().getDeclaredField("client");
            field.setAccessible(true);
            ((okhttp3.OkHttpClient) field.get(call)).connectionPool().evictAll();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void dnsStart(final Call call, final String domainName) {
        // The domain recorded here later keys the CdnCounter updates and selects the cache-status
        // header name.
        metrics.setDnsStart(TimeUtil.now());
        metrics.setRequestDomain(domainName);
    }

    @Override
    public void dnsEnd(Call call, final String domainName, List<InetAddress> inetAddresses) {
        // DNS time is recorded even when resolution returned nothing; in that case dnsIps keeps
        // its previous value.
        metrics.recordDns(TimeUtil.now());
        if (inetAddresses == null || SafeCollections.size(inetAddresses) <= 0) {
            return;
        }
        List<String> dnsResultList = new ArrayList<>();
        Iterator iterator = SafeCollections.iterator(inetAddresses);
        while (iterator.hasNext()) {
            // Addresses whose host string comes back empty are dropped. If none remain, dnsIps is
            // left untouched.
            String hostAddress = SensitiveApiGuard.getHostAddress((InetAddress) iterator.next());
            if (!TextUtils.isEmpty(hostAddress)) {
                dnsResultList.add(hostAddress);
            }
        }
        if (SafeCollections.size(dnsResultList) <= 0) {
            return;
        }
        metrics.setDnsIps(dnsResultList);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // Each step returns as soon as a piece is missing, so the port may be set while the IP,
        // protocol and TLS version are not.
        if (connection == null || connection.route() == null) {
            return;
        }
        InetSocketAddress socketAddress = connection.route().socketAddress();
        if (socketAddress == null) {
            return;
        }
        int port = socketAddress.getPort();
        metrics.setPort(port);
        InetAddress address = socketAddress.getAddress();
        if (address == null) {
            return;
        }
        String remoteIp = SensitiveApiGuard.getHostAddress(address);
        metrics.setLastRemoteIp(remoteIp);

        metrics.addRemoteIp(remoteIp);
        // Within this listener, secondReuse is set only by connectStart. So a pooled connection
        // with no connectStart gives reuseConn true, and a socket opened for this call gives
        // false.
        metrics.setReuseConn(!metrics.isSecondReuse());

        String protocolTxt = connection.protocol() != null ? connection.protocol().toString() : "null protocol";
        metrics.setProtocol(protocolTxt);

        Handshake handshake = connection.handshake();
        if (handshake != null) {
            TlsVersion tlsVersion = handshake.tlsVersion();
            // The TLS version is stored by its Java name, or null when the handshake reports none.
            // Plain-text connections have no handshake and leave it unset.
            String version = tlsVersion != null ? tlsVersion.javaName() : null;
            metrics.setTlsVersion(version);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        int port = inetSocketAddress.getPort();
        String remoteIp = SensitiveApiGuard.getHostAddress(inetSocketAddress.getAddress());
        metrics.setConnectStart(TimeUtil.now());
        // Marks that this call opened a socket itself; connectionAcquired reads this flag to
        // derive reuseConn.
        metrics.setSecondReuse(true);
        metrics.setPort(port);
        metrics.setLastRemoteIp(remoteIp);

        metrics.addRemoteIp(remoteIp);
        metrics.setProxy(proxy.type().name());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                              Protocol protocol, IOException ioe) {
        String exptionMsg = ioe != null ? ioe.toString() : "null exception";
        String protocolTxt = protocol != null ? protocol.toString() : "null protocol";
        // Connect time accumulates across attempts, each measured from the latest connectStart
        // stamp.
        metrics.addConnectTime(TimeUtil.now());
        metrics.setConnectException(exptionMsg);
        metrics.setProtocol(protocolTxt);
        // Counts a failure against the request domain. The counter ignores a null domain or IP,
        // for example before dnsStart has recorded a domain.
        CdnCounter.incrementCount(metrics.getRequestDomain(), metrics.getLastRemoteIp());
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        String protocolTxt = protocol != null ? protocol.toString() : "null protocol";
        metrics.addConnectTime(TimeUtil.now());
        metrics.setConnectException(null);
        metrics.setProtocol(protocolTxt);
        // A completed connect resets that domain's failure count to zero.
        CdnCounter.resetCount(metrics.getRequestDomain(), metrics.getLastRemoteIp());
    }

    @Override
    public void secureConnectStart(Call call) {
        metrics.setSecureConnectStart(TimeUtil.now());
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        // Like connect time, secure-connect time adds up over every handshake in the call.
        metrics.addSecureConnectTime(TimeUtil.now());
    }

    @Override
    public void responseHeadersStart(Call call) {
        metrics.setLatencyStart(TimeUtil.now());
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        metrics.recordLatency(TimeUtil.now());
        int code = response.code();
        metrics.setCode(code);
        // okhttp 3.12 responses carry no socket address: the one acquired for this call is used.
        String socketIp = metrics.getLastRemoteIp();
        metrics.setSocketIp(socketIp);
        String cdnIp = response.header("cdn-ip");
        metrics.setCdnIp(cdnIp);
        String cdnUserIp = response.header("cdn-user-ip");
        metrics.setCdnUserIp(cdnUserIp);

        // The cache-status header name depends on the request domain, so this reads whichever
        // header CdnErrorConstants maps that domain to.
        String cacheStatus = response.header(CdnErrorConstants.cacheStatusHeader(metrics.getRequestDomain()));
        metrics.setCacheStatus(cacheStatus);
    }

    @Override
    public void responseBodyStart(Call call) {
        metrics.setReceiveStart(TimeUtil.now());
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        metrics.setSize(byteCount);
        metrics.recordReceive(TimeUtil.now());
    }

    /**
     * The fork's dispatch callback; okhttp 3.12 has no such event, so this runs only when called.
     */
    public void execute(Call call) {
        // Response time is measured from callStart, not from a separate start stamp.
        metrics.recordResponse(TimeUtil.now());
    }
}
