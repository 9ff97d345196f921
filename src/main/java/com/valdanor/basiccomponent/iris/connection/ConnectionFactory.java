/*
 * Chooses, for each download, between a CDN-backed connection and a direct OkHttp connection, and
 * builds the OkHttp clients that both paths use. Four clients are created lazily, once: plain,
 * pinned, and a speed-limited copy of each. They are kept in static fields shared by every
 * instance, guarded by double-checked locking on the class. The factory also passes itself to the
 * CdnClient it creates, so that client gets its fetchers from build(), which routes CDN requests
 * through the same cached clients.
 */
package com.valdanor.basiccomponent.iris.connection;

import am_okdownload.core.d_2;

import android.content.Context;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcherFactory;
import com.valdanor.basiccomponent.iris.ConfigSwitch;
import com.valdanor.basiccomponent.iris.IrisUtils;
import com.valdanor.basiccomponent.iris.env.HostResolver;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadEngine;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class ConnectionFactory implements am_okdownload.core.c.a_2.b_2, CdnFetcherFactory {
    // 懒加载的客户端：普通、证书固定，以及各自的限速版本
    private static volatile OkHttpClient defaultClient;
    private static volatile OkHttpClient pinnedClient;
    private static volatile OkHttpClient speedLimitClient;
    private static volatile OkHttpClient pinnedSpeedLimitClient;
    /**
     * Held per instance, but created under the same class lock as the static clients.
     */
    private volatile CdnClient cdnClient;


    @Override
    public am_okdownload.core.c.a_2 a(String url, int engineType,
                                          boolean supportSpeedLimit, am_okdownload.core.c.c connectInfo) throws IOException {
        // The CDN path needs the CDN engine type, a non-null context and a host that ConfigSwitch
        // marks for CDN; if any of these is missing, the request falls back to a direct
        // connection.
        if (engineType == DownloadEngine.CDN.value) {
            Context context = ConfigSwitch.getContext();
            if (context != null) {
                if (ConfigSwitch.shouldUseCdn(IrisUtils.getHost(url))) {
                    if (cdnClient == null) {
                        synchronized (ConnectionFactory.class) {
                            if (cdnClient == null) {
                                cdnClient = new CdnClient.Builder()
                                        .setRequestBuilder(this)
                                        .setBusinessType("iris")
                                        .setContext(context)
                                        .build();
                            }
                        }
                    }
                    d_2.c("Iris.ConnectionFactory", "cover with cdn, url:" + url);
                    CdnConnection connection = new CdnConnection(cdnClient, url, connectInfo);
                    // Passed as a custom header so that CdnFetcher can pick a speed-limited
                    // client.
                    connection.addHeader("IRIS_SUPPORT_SPEEDLIMIT", supportSpeedLimit ? "true" : "false");
                    return connection;
                }
            }
            boolean needCertifcatePin = shouldPinCertificate(url);
            d_2.c("Iris.ConnectionFactory", "cover with okhttp，1 needCertifcatePin:" +
                    needCertifcatePin + " supportSpeedLimit:" + supportSpeedLimit + " url:" + url);
            return new am_okdownload.core.c.b_2(createClient(needCertifcatePin, supportSpeedLimit),
                    url, connectInfo);
        }
        boolean needCertifcatePin = shouldPinCertificate(url);
        d_2.c("Iris.ConnectionFactory", "cover with okhttp，2 needCertifcatePin:" + needCertifcatePin
                + " supportSpeedLimit:" + supportSpeedLimit + " url:" + url);
        return new am_okdownload.core.c.b_2(createClient(needCertifcatePin, supportSpeedLimit),
                url, connectInfo);
    }

    /**
     * Package-private so that CdnFetcher applies the same rule. When the AB switch, which defaults
     * to on, is off, no URL is pinned; otherwise the host decides.
     */
    static boolean shouldPinCertificate(String url) {
        if (!AbTestManager.getBoolean("ab_iris_certifcate_pin_enable", true)) {
            Logger.info("Iris.ConnectionFactory", "url:%s ab_iris_certifcate_pin_enable not hit", url);
            return false;
        }
        return ConfigSwitch.needCertificatePin(IrisUtils.getHost(url));
    }

    /**
     * Returns a cached client and creates it on first use. If the pinned client cannot be
     * obtained, this logs it and falls through to the unpinned clients; pinnedClient stays null,
     * so the next pinned request tries again.
     */
    private static OkHttpClient createClient(boolean needPin, boolean supportSpeedLimit) {
        if (needPin) {
            if (pinnedClient == null) {
                synchronized (ConnectionFactory.class) {
                    if (pinnedClient == null) {
                        pinnedClient = ConfigSwitch.getCertificatePinClient();
                    }
                }
            }
            if (pinnedClient != null) {
                if (!supportSpeedLimit) {
                    return pinnedClient;
                }

                if (pinnedSpeedLimitClient == null) {
                    synchronized (ConnectionFactory.class) {
                        if (pinnedSpeedLimitClient == null) {
                            // A dedicated dispatcher raises the request cap to 65535 (1024*64 -
                            // 1), far above OkHttp's default of 64. A separate pool keeps these
                            // connections apart from the base client's.
                            Dispatcher dispatcher = new Dispatcher();
                            dispatcher.setMaxRequests(1024*64 -1);
                            pinnedSpeedLimitClient = pinnedClient.newBuilder().dispatcher(dispatcher).connectionPool(new
                                    ConnectionPool()).build();
                        }
                    }
                }
                return pinnedSpeedLimitClient;
            }
            Logger.info("Iris.ConnectionFactory", "certificatePinClient is null ,use client");
        }

        if (defaultClient == null) {
            synchronized (ConnectionFactory.class) {
                if (defaultClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // The DNS resolver, read timeout and protocol choice are fixed when this
                    // client is first built.
                    HostResolver hostResolver = ConfigSwitch.getHostResolver();
                    if (hostResolver != null) {
                        builder.dns(new IrisDns(hostResolver));
                    }
                    builder.readTimeout(ConnectionSettings.getTimeoutMs(), TimeUnit.MILLISECONDS);
                    // When HTTP/2 is disabled, only HTTP/1.1 is offered; otherwise both are
                    // offered, so the server can negotiate HTTP/2.
                    if (ConnectionSettings.getEnabled()) {
                        defaultClient = builder
                                .protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2))
                                .build();
                    } else {
                        defaultClient = builder
                                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                                .build();
                    }
                }
            }
        }

        if (!supportSpeedLimit) {
            return defaultClient;
        }

        // Derived from the default client, so it inherits that client's DNS, timeout and
        // protocols.
        if (speedLimitClient == null) {
            synchronized (ConnectionFactory.class) {
                if (speedLimitClient == null) {
                    Dispatcher dispatcher = new Dispatcher();
                    dispatcher.setMaxRequests(1024*64 - 1);
                    speedLimitClient = defaultClient.newBuilder().dispatcher(dispatcher).connectionPool(new
                            ConnectionPool()).build();
                }
            }
        }
        return speedLimitClient;
    }

    /**
     * Builds all four clients on the first call; a pinned slot may hold an unpinned client when
     * the pinned one is unavailable.
     */
    @Override
    public com.valdanor.basiccomponent.cdn.fetch.CdnFetcher build() {
        return new CdnFetcher(createClient(false, false),
                createClient(true, false), createClient(false,
                true), createClient(true, true));
    }

    /**
     * Sends OkHttp host lookups to the configured HostResolver; its results and exceptions pass
     * through unchanged.
     */
    static class IrisDns implements Dns {

        private final HostResolver resolver;

        public IrisDns(HostResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return resolver.lookup(hostname);
        }
    }
}
