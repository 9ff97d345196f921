package com.valdanor.startup.initTask.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Pending: TitanInitTask needs UserInfoManager.isLogin/getUid/getToken, NameProvider.getHost,
// AppBuildInfo.versionName and RequestTimeCostMonitor.report from other parts.
@RunWith(RobolectricTestRunner.class)
public class TitanHttpBridgeTest {

    @Test
    public void nativeHttpRequestGoesThroughHttpCallAndBack() throws Exception {
        final AtomicReference<String> received = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/titan/navigate", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                for (int n; (n = body.read(buf)) > 0; ) {
                    in.write(buf, 0, n);
                }
            }
            received.set(exchange.getRequestMethod() + " " + in.toString("UTF-8"));
            byte[] reply = "{\"ips\":[\"203.0.113.2\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Titan", "1");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            new TitanInitTask().init(RuntimeEnvironment.getApplication());
            final AtomicReference<Integer> code = new AtomicReference<>();
            final AtomicReference<Map<String, String>> headers = new AtomicReference<>();
            final AtomicReference<byte[]> body = new AtomicReference<>();
            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json");
            // C2Java hands native's requests to the delegate this way (method first, then url).
            Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest("POST",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/titan/navigate", requestHeaders,
                    "{\"q\":1}".getBytes(StandardCharsets.UTF_8), null, new ITitanAppDelegate.IHttpRequestCallback() {
                        @Override
                        public void onResponse(int statusCode, Map<String, String> h, byte[] b) {
                            code.set(statusCode);
                            headers.set(h);
                            body.set(b);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            throw new AssertionError(e);
                        }
                    });
            long deadline = System.currentTimeMillis() + 10000;
            while (code.get() == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("POST {\"q\":1}", received.get());
            assertEquals(Integer.valueOf(200), code.get());
            assertNotNull(headers.get());
            assertEquals("1", headers.get().get("x-titan"));
            assertEquals("{\"ips\":[\"203.0.113.2\"]}", new String(body.get(), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bodyCutShortReachesTitanAsFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/titan/navigate", exchange -> {
            // The length announces more than is sent; the connection then closes.
            exchange.sendResponseHeaders(200, 100);
            OutputStream out = exchange.getResponseBody();
            out.write("{\"ips\":".getBytes(StandardCharsets.UTF_8));
            out.flush();
            exchange.close();
        });
        server.start();
        try {
            new TitanInitTask().init(RuntimeEnvironment.getApplication());
            final AtomicReference<Exception> failure = new AtomicReference<>();
            Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest("GET",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/api/titan/navigate", new HashMap<>(),
                    null, null, new ITitanAppDelegate.IHttpRequestCallback() {
                        @Override
                        public void onResponse(int statusCode, Map<String, String> h, byte[] b) {
                            throw new AssertionError("cut body answered as " + statusCode);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            failure.set(e);
                        }
                    });
            long deadline = System.currentTimeMillis() + 10000;
            while (failure.get() == null && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertNotNull(failure.get());
        } finally {
            server.stop(0);
        }
    }
}
