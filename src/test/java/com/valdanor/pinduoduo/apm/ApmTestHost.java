package com.valdanor.pinduoduo.apm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ServedAb;
import com.valdanor.testing.TestHttps;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * The app's start for the APM tests (their Application is ReturningApp): a logged-in courier
 * opens the app, and a local server stands for the report hosts (apm.vendor.example,
 * apm-a.report.example: the test hosts file maps them here) and hands out the upload switches as
 * the A/B and experiment servers would.
 */
final class ApmTestHost {

    /** One request the report server received. */
    static final class Post {
        final String path;
        final Map<String, String> headers = new HashMap<>();
        final byte[] body;

        Post(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }

        /** An APM report body: Base64 of the gzipped JSON. */
        JSONObject apmJson() throws Exception {
            return new JSONObject(new String(gunzip(Base64.decode(body, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        }
    }

    static final List<Post> POSTS = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    /** Once a test: Robolectric gives each test an Application of its own, started anew. */
    static synchronized void start() throws Exception {
        ServedAb served = new ServedAb();
        served.exp.put("ab_caton_upload_1420", "true");
        served.exp.put("ab_leak_upload_1420", "true");
        served.exp.put("ab_start_looper_monitor", "{\"enabled\":true}");
        served.ab.put("ab_enable_downgrade_so_load_failed_5840", true);
        if (server != null) {
            server.stop(0);
        }
        server = TestHttps.start("/net/server.p12", 443, exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String reply = served.reply(exchange.getRequestURI().getPath());
            if (reply == null) {
                Post post = new Post(exchange.getRequestURI().getPath(), body);
                exchange.getRequestHeaders().forEach((k, v) -> post.headers.put(k.toLowerCase(), v.get(0)));
                POSTS.add(post);
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        AppContext.getInstance().getAccountManager().setUserInfo("10001", "courier");
        ReturningApp.open();
        // The splash flow fetched the switches; the crash reporter's init finishes in the
        // background by starting the lag plugin.
        for (int i = 0; i < 300 && (!AbTestManager.getBoolean("ab_caton_upload_1420", false)
                || !AbTestManager.isEnabled("ab_enable_downgrade_so_load_failed_5840", false)
                || CatonPlugin.getInstance().getTaskQueue() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The first request so far or within the timeout that matches. */
    static Post awaitPost(Predicate<Post> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Post post : POSTS) {
                if (match.test(post)) {
                    return post;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The content of the first APM report that matches. */
    static JSONObject awaitApmReport(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
        Post post = awaitPost(p -> {
            try {
                return p.path.startsWith("/cmt") && match.test(p.apmJson());
            } catch (Exception e) {
                return false;
            }
        }, timeoutMs);
        try {
            return post == null ? null : post.apmJson();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] gunzip(byte[] data) throws Exception {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
