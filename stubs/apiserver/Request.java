package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the API server stand-in: one request as the app sends it (HttpUtils): the path, the
 * query (not URL-encoded by the app), the JSON body, and the caller's token from the AccessToken
 * header or the SUB_PASS_ID cookie, which names the logged-in account.
 */
public final class Request {
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** The raw body; body() is it parsed as a JSON object (empty when it isn't one). */
    public final String rawBody;
    /** The body as sent (a form upload's file bytes), and its Content-Type header. */
    public final byte[] bytes;
    public final String contentType;
    private final JsonObject body;
    private final String token;
    private final String verifyToken;
    private final State state;

    Request(HttpExchange exchange, byte[] bytes, State state) {
        this.path = exchange.getRequestURI().getRawPath();
        this.bytes = bytes;
        this.rawBody = new String(bytes, StandardCharsets.UTF_8);
        this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        this.state = state;
        query.putAll(form(exchange.getRequestURI().getRawQuery()));
        JsonObject parsed = new JsonObject();
        try {
            JsonElement element = new JsonParser().parse(rawBody);
            if (element != null && element.isJsonObject()) {
                parsed = element.getAsJsonObject();
            }
        } catch (RuntimeException notJson) {
            // a form or an empty body: rawBody has it
        }
        this.body = parsed;
        String header = exchange.getRequestHeaders().getFirst("AccessToken");
        String cookie = exchange.getRequestHeaders().getFirst("cookie");
        if ((header == null || header.isEmpty()) && cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("SUB_PASS_ID=")) {
                    header = part.trim().substring("SUB_PASS_ID=".length());
                }
            }
        }
        this.token = header;
        this.verifyToken = exchange.getRequestHeaders().getFirst("VerifyAuthToken");
    }

    public JsonObject body() {
        return body;
    }

    /** A body field, else a query parameter, as a string; null when absent. */
    public String str(String name) {
        JsonElement value = body.get(name);
        if (value != null && !value.isJsonNull()) {
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        return query.get(name);
    }

    /** Like str, but a missing or empty value is refused with BAD_INPUT. */
    public String need(String name) {
        String value = str(name);
        if (value == null || value.trim().isEmpty()) {
            throw Reply.fail(Reply.BAD_INPUT, "缺少参数 " + name);
        }
        return value.trim();
    }

    public String token() {
        return token;
    }

    /** The token of an image check (54001) that the app sends back in VerifyAuthToken; null if none. */
    public String verifyToken() {
        return verifyToken;
    }

    /** The logged-in account; refused with 40001 when the token is missing or unknown. */
    public JsonObject account() {
        JsonObject account = state.accountByToken(token);
        if (account == null) {
            throw Reply.fail(Reply.NOT_LOGGED_IN, "登录已失效，请重新登录");
        }
        return account;
    }

    /** "a=1&b=2" as a map, each part URL-decoded where it can be. */
    public static Map<String, String> form(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
