package com.valdanor.foundation.basekit.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.startup.initTask.QuickCallInitTask;
import com.valdanor.testing.TestHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A screen's API call through HttpCall as QuickCallInitTask joins it, over HTTPS to the test's own
 * server on 127.0.0.1 (surefire argLine: hosts file and trust store of src/test/resources/net).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCallJobTest {

    public static class UserInfo extends BaseHttpEntity {
        Result result;

        static class Result {
            String name;
        }
    }

    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<Message2> messages = new CopyOnWriteArrayList<>();
    private final MessageReceiver receiver = messages::add;
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        new QuickCallInitTask().init(RuntimeEnvironment.getApplication());
        // The user has accepted the agreement (splash), which opens the privacy gate.
        KvStore.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = TestHttps.start("/net/server.p12", 0, exchange -> {
            String reply = replies.get(exchange.getRequestURI().getPath());
            byte[] body = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        MessageCenter.getInstance().register(receiver, java.util.Arrays.asList("message_risk_challenge", "message_login_out"));
    }

    @After
    public void tearDown() {
        MessageCenter.getInstance().unregister(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "https://take-api.deliver.example:" + server.getAddress().getPort() + path;
    }

    /** What the ParsedCallback received, and on which thread. */
    static class Outcome<T> extends ParsedCallback<T> {
        volatile Integer code;
        volatile T result;
        volatile String errorMsg;
        volatile boolean onMain;

        @Override
        public void onResult(int code, T t) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result = t;
            this.code = code;
        }

        @Override
        public void onRawResult(int code, String errorMsg) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            this.errorMsg = errorMsg;
            this.code = code;
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void apiCallParsesEntityOnMainThread() throws Exception {
        replies.put("/api/logistics_roubaix/user/info", "{\"success\":true,\"error_code\":0,\"result\":{\"name\":\"courier\"}}");
        Outcome<UserInfo> outcome = new Outcome<UserInfo>() { };

        HttpCall.newBuilder(url("/api/logistics_roubaix/user/info")).get().build().enqueue(outcome);
        await(() -> outcome.code != null);

        assertEquals(outcome.errorMsg, 200, outcome.code.intValue());
        assertTrue(outcome.result.success);
        assertEquals("courier", outcome.result.result.name);
        assertTrue("callback on the main thread", outcome.onMain);
    }

    @Test
    public void specialCodesTakeHttpCallsOwnPath() throws Exception {
        replies.put("/api/risk", "{\"success\":false,\"error_code\":54001,\"result\":{\"verifyAuthToken\":\"vt-1\"}}");
        replies.put("/api/expired", "{\"success\":false,\"error_code\":40001,\"error_msg\":\"login\"}");
        Outcome<UserInfo> risk = new Outcome<UserInfo>() { };
        Outcome<UserInfo> expired = new Outcome<UserInfo>() { };

        HttpCall.newBuilder(url("/api/risk")).get().build().enqueue(risk);
        await(() -> risk.code != null && !messages.isEmpty());
        // 54001 posts the risk challenge with the token and hands the code on with no message.
        assertEquals(54001, risk.code.intValue());
        assertEquals("", risk.errorMsg);
        assertNull(risk.result);
        assertEquals("message_risk_challenge", messages.get(0).name);
        assertEquals("vt-1", messages.get(0).payload.getString("verifyAuthToken"));

        HttpCall.newBuilder(url("/api/expired")).get().build().enqueue(expired);
        await(() -> messages.size() > 1);
        // 40001 logs the user out and the callback hears nothing.
        assertEquals("message_login_out", messages.get(1).name);
        assertNull(expired.code);
    }
}
