package com.valdanor.pinduoduo.upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.valdanor.testing.TestHttps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * A test's own HTTPS server (the safe-mode and vita tests use one) on 127.0.0.1:443 with the
 * certificate of test resource net/patch-server.p12 (meta.example, meta.shop.example,
 * upgrade.example, apm-a.example) or another. It keeps every request and answers each path with
 * the bytes set for it (404 when none). waitFor is the tests' bounded wait on the main looper.
 */
public final class UpgradeTestServer {

    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String body;

        Request(String method, String host, String path, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // Counted in real pauses: the sandbox's clocks only move when the looper is idled.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(20_000_000L);
        }
        throw new AssertionError("timed out");
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public UpgradeTestServer() throws Exception {
        this("/net/patch-server.p12");
    }

    /** A server with the certificate of another test resource, e.g. net/vita-server.p12 (meta.vendor.example). */
    public UpgradeTestServer(String keyStoreResource) throws Exception {
        server = TestHttps.start(keyStoreResource, 443, this::handle);
    }

    public void reply(String path, String json) {
        replies.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    public void reply(String path, byte[] bytes) {
        replies.put(path, bytes);
    }

    public Request find(String path) {
        for (Request request : requests) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
        }
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"), path,
                body.toString("UTF-8")));
        byte[] reply = replies.get(path);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".apk") || path.endsWith(".jar")
                ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }
}
