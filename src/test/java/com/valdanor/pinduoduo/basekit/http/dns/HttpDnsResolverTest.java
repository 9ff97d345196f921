package com.valdanor.pinduoduo.basekit.http.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.sun.net.httpserver.HttpServer;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigService;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.config.ConfigStatListener2;
import com.valdanor.core.dns.stub.DnsFactory;
import com.valdanor.core.report.ReportRegistry;
import com.valdanor.core.report.api.DnsRequestBuilder;
import com.valdanor.core.report.api.DnsStatsReporter;
import com.valdanor.core.report.api.ReportDispatcher;
import com.valdanor.core.report.params.ErrorReportParams;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.basekit.http.dns.provider.HttpDnsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 6: a lookup that the HttpDNS cache cannot answer yet falls back to the system lookup, which
 * gives loopback for localhost; meanwhile the cache is filled from the HttpDNS server (a local
 * one here), and the next lookup is answered from it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsResolverTest {

    static volatile String httpDnsUrl;
    static final List<ErrorReportParams> REPORTS = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public static class Config implements ConfigService {
        @Override
        public String getConfiguration(String key, String defValue) {
            return DNSConfig.CONFIG_KEY.equals(key) ? "{\"httpdnsRequestUrls\":[\"" + httpDnsUrl + "\"]}" : defValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return false;
        }

        @Override
        public boolean staticRegisterListener(String key, boolean notifyOnRegister, ConfigChangeListener listener) {
            return false;
        }

        @Override
        public void registerConfigStatListener(ConfigStatListener2 listener) {
        }

        @Override
        public boolean isUpdatedCurrentProcess() {
            return false;
        }
    }

    public static class RecordingReports implements DnsFactory {
        @Override
        public DnsRequestBuilder createRequestBuilder() {
            return null;
        }

        @Override
        public DnsStatsReporter createStatsReporter() {
            return null;
        }

        @Override
        public ReportDispatcher createEventListener() {
            return (ReportDispatcher) Proxy.newProxyInstance(ReportDispatcher.class.getClassLoader(),
                    new Class[]{ReportDispatcher.class}, (proxy, method, args) -> {
                        if (method.getName().equals("visitErrorReport")) {
                            REPORTS.add((ErrorReportParams) args[0]);
                        }
                        return method.getReturnType() == boolean.class ? true : null;
                    });
        }
    }

    @Before
    public void startHttpDnsServer() throws Exception {
        // Past the first launch (privacy consent): before it, addresses are not read.
        KvStore.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers "ips,ttl" for an A query of the name in dn=.
        server.createContext("/d", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = (query.contains("dn=localhost") ? "203.0.113.7;203.0.113.8,600" : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        httpDnsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/d?id=1";
        ConfigServiceProxy.getInstance().setDelegateClass(Config.class);
        // The HttpDNS config is read once per process; each case has its own server.
        DnsCache.getInstance().getConfigInfo().httpdnsRequestUrls = new ArrayList<>(Collections.singletonList(httpDnsUrl));
    }

    private void answer(String path, String ips) {
        server.createContext(path, exchange -> {
            byte[] body = ips.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopHttpDnsServer() {
        server.stop(0);
    }

    @Test
    public void fallsBackToSystemLookupThenAnswersFromCache() throws Exception {
        HttpDnsResolver resolver = new HttpDnsResolver();

        List<InetAddress> first = resolver.lookup("localhost");
        assertTrue(first.toString(), !first.isEmpty() && first.get(0).isLoopbackAddress());

        List<InetAddress> cached = first;
        for (int i = 0; i < 100 && cached.get(0).isLoopbackAddress(); i++) {
            Thread.sleep(50);
            cached = resolver.lookup("localhost");
        }
        assertEquals("203.0.113.7", cached.get(0).getHostAddress());
        assertEquals("203.0.113.8", cached.get(1).getHostAddress());
    }

    @Test
    public void reportsAnswerHoldingListedAddressOnly() {
        ReportRegistry.register(RecordingReports.class);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        answer("/listed", "203.0.113.9;180.97.162.22,600");
        answer("/near", "180.97.162.220,600");
        DnsConfigInfo info = DnsCache.getInstance().getConfigInfo();

        info.httpdnsRequestUrls = new ArrayList<>(Collections.singletonList(base + "/near?id=1"));
        assertNotNull(new HttpDnsProvider().resolve("near.example", 0, 0));
        info.httpdnsRequestUrls = new ArrayList<>(Collections.singletonList(base + "/listed?id=1"));
        assertNotNull(new HttpDnsProvider().resolve("listed.example", 0, 0));

        List<String> reported = new ArrayList<>();
        synchronized (REPORTS) {
            for (ErrorReportParams report : REPORTS) {
                if (report.getExtras().containsKey("httpdnsResultIp")) {
                    reported.add(report.getExtras().get("host"));
                }
            }
        }
        assertEquals(Collections.singletonList("listed.example"), reported);
    }

    @Test
    public void inForegroundTriesNextUrlAfterFailedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        app.registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        HttpServer closed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String deadUrl = "http://127.0.0.1:" + closed.getAddress().getPort() + "/d?id=1";
        closed.stop(0);
        DnsCache.getInstance().getConfigInfo().httpdnsRequestUrls = new ArrayList<>(Arrays.asList(deadUrl, httpDnsUrl));
        try {
            HttpDnsPack pack = new HttpDnsProvider().resolve("localhost", 0, 0);

            assertNotNull(pack);
            assertEquals(Arrays.asList("203.0.113.7", "203.0.113.8"), pack.getIPs());
        } finally {
            activity.pause().stop().destroy();
            app.unregisterActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        }
    }
}
