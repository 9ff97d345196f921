package com.valdanor.pinduoduo.net_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.http.ssl.IgnoreExpiredTrustManager;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.net_interface.hera.NtpTimeService;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import apiserver.ApiServer;

/**
 * API calls of the app as its start joins them (QuickCallInitTask): QuickCall with the app's API
 * client, over HTTPS to a local server (hosts file and trust store of src/test/resources/net). The
 * config store is opened once a process, on the Application of the first test, so the test that
 * stores a rule there runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApiClientJobsTest {
    private static final String HOST = "take-api.deliver.example";

    static class Entity {
        boolean success;
        Result result;

        static class Result {
            String name;
        }
    }

    private LocalHttpsServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String host, String path) {
        return "https://" + host + ":" + server.port() + path;
    }

    /**
     * What a callback received. QuickCall parses into the type argument of the callback's own
     * class, so each test passes a Callback of its concrete type.
     */
    static final class Outcome<T> implements QuickCall.Callback<T> {
        final AtomicReference<Response<T>> response = new AtomicReference<>();
        final AtomicReference<IOException> failure = new AtomicReference<>();
        volatile boolean onMain;

        @Override
        public void onFailure(IOException e) {
            failure.set(e);
        }

        @Override
        public void onResponse(Response<T> r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            response.set(r);
        }

        /**
         * Idles the main looper, where QuickCall delivers, until the call ended.
         */
        Response<T> await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 15000;
            while (response.get() == null && failure.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            if (failure.get() != null) {
                throw new AssertionError("request failed", failure.get());
            }
            assertNotNull("no callback", response.get());
            return response.get();
        }
    }

    private Response<String> call(QuickCall quickCall) throws InterruptedException {
        final Outcome<String> outcome = new Outcome<>();
        quickCall.enqueue(new QuickCall.Callback<String>() {
            @Override
            public void onFailure(IOException e) {
                outcome.onFailure(e);
            }

            @Override
            public void onResponse(Response<String> response) {
                outcome.onResponse(response);
            }
        });
        return outcome.await();
    }

    @Test
    public void activeSiteRuleRewritesTheHost() throws Exception {
        server.reply("/api/unit/list", 200, "{}", null);
        server.reply("/api/other", 200, "{}", null);
        // What a verified download of an earlier run left in the config store: the rule of the
        // active sites, which sends the unit paths to site 2.
        String rule = "{\"version\":3,\"site_list\":["
                + "{\"site_id\":1,\"hosts\":[\"take-api.deliver.example\"]},"
                + "{\"site_id\":2,\"hosts\":[\"take-api-b.deliver.example\"]}],"
                + "\"biz_unit_list\":[{\"biz_unit_id\":7,\"paths\":[\"/api/unit/\"],\"site_ids\":[2]}]}";
        RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get()
                .put("hera.multi_active_apis_00001", "{\"d\":" + JSONObject.quote(rule) + "}");
        // The stand-in's experiment server turns the rule on for short links; the splash fetches it.
        ApiServer api = ApiServer.start();
        try {
            api.state().setExperiment("ab_enable_multi_active_for_short_link_00001", "true");
            ReturningApp.open();
            ShownViews.waitFor(() -> MultiActiveAdapterManager.getAdapter().isEnableForShortLink());
        } finally {
            ApiServer.stop();
        }

        call(QuickCall.ofBusiness(url(HOST, "/api/other")).get().build());
        call(QuickCall.ofBusiness(url(HOST, "/api/unit/list")).get().build());

        int last = server.hosts.size() - 1;
        assertEquals(HOST + ":" + server.port(), server.hosts.get(last - 1));
        assertEquals("take-api-b.deliver.example:" + server.port(), server.hosts.get(last));
    }

    @Test
    public void apiCallReachesServerOverHttpsAndParsesOnMainThread() throws Exception {
        server.reply("/api/logistics_roubaix/user/info", 200, "{\"success\":true,\"result\":{\"name\":\"courier\"}}", null);
        final Outcome<Entity> outcome = new Outcome<>();

        QuickCall.ofBusiness(url(HOST, "/api/logistics_roubaix/user/info")).get().build().enqueue(new QuickCall.Callback<Entity>() {
            @Override
            public void onFailure(IOException e) {
                outcome.onFailure(e);
            }

            @Override
            public void onResponse(Response<Entity> response) {
                outcome.onResponse(response);
            }
        });
        Response<Entity> response = outcome.await();

        assertEquals(200, response.code());
        assertTrue(response.body().success);
        assertEquals("courier", response.body().result.name);
        assertTrue("callback on the main thread", outcome.onMain);
    }

    @Test
    public void businessErrorCodesSetTheErrorModel() throws Exception {
        server.reply("/api/risk", 200, "{\"error_code\":54001,\"error_msg\":\"verify\"}", null);
        server.reply("/api/login", 424, "{\"error_code\":40001,\"error_msg\":\"login\"}", null);
        Response<String> risk = call(QuickCall.ofBusiness(url(HOST, "/api/risk")).get().build());
        Response<String> login = call(QuickCall.ofBusiness(url(HOST, "/api/login")).get().build());

        // Without the app's 54001/40001 services the special-code handlers let the reply through.
        assertEquals(54001, risk.errorModel().getError_code());
        assertEquals(40001, login.errorModel().getError_code());
        assertEquals(424, login.code());
    }

    /** A CA, valid from 2020 for a hundred years. */
    private static final String CA_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBTjCB9aADAgECAgkAvhtmZnw7DdowCgYIKoZIzj0EAwIwEjEQMA4GA1UEAxMH\n"
            + "VGVzdCBDQTAgFw0yMDAxMDEwMjQ0MDRaGA8yMTE5MTIwODAyNDQwNFowEjEQMA4G\n"
            + "A1UEAxMHVGVzdCBDQTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABESDItBtv+C9\n"
            + "DQljYh/ViZyFYZY8uzqGWz3pR+iB4GangOIMHMJ8yvy9X0ogo0zS+byA4RD8ksyx\n"
            + "ZniXgp/mTbSjMjAwMB0GA1UdDgQWBBSIQdiChk00LBoQJyDHYYVOoF0UWzAPBgNV\n"
            + "HRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIDDwDci8syLN24o3HNTbOKbT\n"
            + "nhDaetTW3X0wHaFsFgoiAiEArHjlGpd7caSxwDdCQbwM/SNYow9cTzwPgHYDU1FD\n"
            + "aSE=\n"
            + "-----END CERTIFICATE-----\n";

    /** A server certificate the CA signed, valid in January 2021 only. */
    private static final String EXPIRED_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBXzCCAQagAwIBAgIIAmI0IEcOpk4wCgYIKoZIzj0EAwIwEjEQMA4GA1UEAxMH\n"
            + "VGVzdCBDQTAeFw0yMTAxMDEwMjQ0MDVaFw0yMTAxMzEwMjQ0MDVaMBYxFDASBgNV\n"
            + "BAMTC29sZC5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeh7rTYuN\n"
            + "WWt7CWVD1tJGppx1jtDk418icb4jcpjv1/Y/psr2kUrpTbCZ6gvEtvVJrn0xBpzu\n"
            + "TE28rNLj3fHKoKNCMEAwHQYDVR0OBBYEFBrq3NeHkYcCgjAkCUV8ZUlJUFK7MB8G\n"
            + "A1UdIwQYMBaAFIhB2IKGTTQsGhAnIMdhhU6gXRRbMAoGCCqGSM49BAMCA0cAMEQC\n"
            + "IEAo4JLPiAMP0AM8NOq4qZL/FUYXTC1UhzCx0EpzNJVsAiAlmcCM1zYGBGsE3KPm\n"
            + "LxaKr/z2Ky6+ZJfLgP/e2g/5pg==\n"
            + "-----END CERTIFICATE-----\n";

    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void expiredServerCertificateIsRejectedWhileIgnoringIsOff() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", certificate(CA_PEM));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        // The A/B switch open_ignore_certificate_expired_10500 is off: no one turned ignoring on.
        X509TrustManager trustManager = new IgnoreExpiredTrustManager((X509TrustManager) factory.getTrustManagers()[0]);

        try {
            trustManager.checkServerTrusted(new X509Certificate[]{certificate(EXPIRED_PEM)}, "ECDHE_ECDSA");
            fail("expired certificate trusted");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void longLinkOffGoesOutOnShortLinkAtOnce() throws Exception {
        server.reply("/api/short", 200, "{\"success\":true}", null);
        QuickCall quickCall = QuickCall.ofBusiness(url(HOST, "/api/short")).get().build();
        long start = System.currentTimeMillis();

        Response<String> response = call(quickCall);

        assertEquals(200, response.code());
        assertTrue("no wait for the long link", System.currentTimeMillis() - start < 10000);
        RequestDetail detail = quickCall.rawRequest().tag(RequestDetail.class);
        assertTrue(detail.degradedToShortLink);
        assertTrue(detail.longLinkSkipTime > 0);
    }

    @Test
    public void yakTimeInfoHeaderCorrectsServerTime() throws Exception {
        long serverTime = System.currentTimeMillis() + 3600 * 1000L;
        server.reply("/api/time", 200, "{}", Collections.singletonMap("yak-timeinfo", serverTime + "|0"));

        call(QuickCall.ofBusiness(url(HOST, "/api/time")).get().build());

        long offset = NtpTimeService.getInstance().getTimeInfo().timestampMillis - System.currentTimeMillis();
        assertTrue("offset " + offset, Math.abs(offset - 3600 * 1000L) < 5000);
    }
}
