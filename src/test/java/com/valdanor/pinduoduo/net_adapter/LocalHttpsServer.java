package com.valdanor.pinduoduo.net_adapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.valdanor.testing.TestHttps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * A test's own HTTPS server on 127.0.0.1, with the certificate of test resource net/server.p12
 * (names take-api.deliver.example, take-api-b.deliver.example, api.deliver.example). Replies are
 * set per path; every request's Host header and path are kept.
 */
final class LocalHttpsServer {

    static final class Reply {
        final int code;
        final String body;
        final Map<String, String> headers;

        Reply(int code, String body, Map<String, String> headers) {
            this.code = code;
            this.body = body;
            this.headers = headers;
        }
    }

    final List<String> hosts = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final HttpsServer server;

    LocalHttpsServer() throws Exception {
        server = TestHttps.start("/net/server.p12", 0, this::handle);
    }

    int port() {
        return server.getAddress().getPort();
    }

    void reply(String path, int code, String body, Map<String, String> headers) {
        replies.put(path, new Reply(code, body, headers));
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hosts.add(exchange.getRequestHeaders().getFirst("Host"));
        paths.add(path);
        Reply reply = replies.get(path);
        byte[] body = (reply == null ? "{}" : reply.body).getBytes(StandardCharsets.UTF_8);
        if (reply != null && reply.headers != null) {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
