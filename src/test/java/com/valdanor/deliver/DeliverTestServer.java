package com.valdanor.deliver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.valdanor.testing.TestHttps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's API host for the deliver tests: HTTPS on 127.0.0.1:443 (the test hosts file maps
 * take-api.deliver.example there) with the certificate of test resource net/server.p12. Each
 * request goes to the test's handler, which answers from the state the test keeps.
 */
public final class DeliverTestServer {

    public interface Handler {
        /** Returns the JSON reply for a path and request body. */
        String reply(String path, String body, HttpExchange exchange) throws Exception;
    }

    private final HttpsServer server;

    public DeliverTestServer(Handler handler) throws Exception {
        server = TestHttps.start("/net/server.p12", 443, exchange -> handle(handler, exchange));
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(Handler handler, HttpExchange exchange) throws IOException {
        String reply;
        try {
            reply = handler.reply(exchange.getRequestURI().getPath(), read(exchange.getRequestBody()), exchange);
        } catch (Exception e) {
            reply = "{\"success\":false,\"error_code\":500,\"error_msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        if (reply == null) {
            reply = "{\"success\":false,\"error_code\":404}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
