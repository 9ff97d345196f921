package apiserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands for the app's API servers (the API host of ServiceEnv, its /sixers and /kiana paths, the
 * event host, the upload host, the image host and the file host) and its SDKs' servers (A/B and
 * experiments, remote config, upgrade, patches, components, APM and PMM reports), which can't be
 * had here: HTTPS
 * on 127.0.0.1:443 with the key store that the tests' trust store trusts
 * (src/test/resources/net/server.p12). The hosts file and the trust-store setting are what point
 * the app here. State is in memory (State), loaded from
 * data.json; every reply is computed from it.
 *
 * How to add an endpoint group: write one class implementing Group (see AccountApi) whose
 * register method calls get(...)/post(...) for each path, reading Request and answering with
 * Reply; add one line for it to GROUPS below; put its starting data under new keys of data.json.
 */
public final class ApiServer {

    /** Paths the app gives without a prefix of their own live under this one. */
    public static final String API = "/api/logistics_roubaix";

    private static final Group[] GROUPS = {
            new AccountApi(),
            new RiskApi(),
            new UserApi(),
            new BranchApi(),
            new HomeApi(),
            new SplashApi(),
            new UpgradeApi(),
            new PatchApi(),
            new EventApi(),
            new MessageApi(),
            new MineApi(),
            new StationInfoApi(),
            new UploadApi(),
            new WaybillApi(),
            new PrinterApi(),
            new TaskApi(),
            new TaskActionApi(),
            new CommunityApi(),
            new MallApi(),
            new ScheduleApi(),
            new StationApi(),
            new AbApi(),
            new ComponentApi(),
            new ApmApi(),
            new PmmApi(),
            new RemoteConfigApi(),
    };

    /** One endpoint group: registers its path handlers. */
    public interface Group {
        void register(ApiServer server);
    }

    /**
     * Answers one request with a whole reply: the app's envelope (Reply builds it), or, for the
     * SDKs' servers, the JSON object or array their callers read as it is.
     */
    public interface Handler {
        JsonElement handle(Request request) throws Exception;
    }

    private static ApiServer running;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Function<String, String>> headerAnswers = new HashMap<>();
    private final State state;
    private HttpsServer server;

    private ApiServer(State state) {
        this.state = state;
        for (Group group : GROUPS) {
            group.register(this);
        }
    }

    public void get(String path, Handler handler) {
        routes.put("GET " + path, handler);
    }

    public void post(String path, Handler handler) {
        routes.put("POST " + path, handler);
    }

    /**
     * Answers a header that the app's requests carry (a gateway's): each handler's reply to a
     * request with it gets one of the same name, computed from the value sent (null: none).
     */
    public void answerHeader(String name, Function<String, String> answer) {
        headerAnswers.put(name, answer);
    }

    public State state() {
        return state;
    }

    /** Starts the stand-in on 127.0.0.1:443 with a fresh state from data.json. */
    public static synchronized ApiServer start() throws Exception {
        return start(443, "src/test/resources/net/server.p12");
    }

    public static synchronized ApiServer start(int port, String keyStorePath) throws Exception {
        stop();
        ApiServer api = new ApiServer(State.load());
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        api.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api.server.setHttpsConfigurator(new HttpsConfigurator(context));
        api.server.createContext("/", api::serve);
        api.server.start();
        running = api;
        System.out.println("[apiserver] listening on https://127.0.0.1:" + port);
        return api;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Runs the stand-in on its own: [port] [key store], from the project folder by default. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                args.length > 1 ? args[1] : "src/test/resources/net/server.p12");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        int status = 200;
        byte[] bytes;
        String type = "application/json;charset=utf-8";
        try {
            byte[] body = read(exchange);
            Handler handler = routes.get(method + " " + path);
            State.File file = "GET".equals(method) ? state.file(path) : null;
            if (handler != null) {
                Request request = new Request(exchange, body, state);
                JsonElement reply;
                synchronized (state) {
                    try {
                        reply = handler.handle(request);
                    } catch (Reply.Failure failure) {
                        reply = Reply.error(failure.code, failure.getMessage());
                    }
                    for (Map.Entry<String, Function<String, String>> header : headerAnswers.entrySet()) {
                        String sent = exchange.getRequestHeaders().getFirst(header.getKey());
                        String answer = sent == null ? null : header.getValue().apply(sent);
                        if (answer != null) {
                            exchange.getResponseHeaders().add(header.getKey(), answer);
                        }
                    }
                }
                JsonElement code = reply.isJsonObject() ? reply.getAsJsonObject().get("error_code") : null;
                System.out.println("[apiserver] " + method + " " + host + path + " -> " + (code != null ? code : "200"));
                bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else if (file != null) {
                bytes = file.bytes;
                type = file.type;
                for (Map.Entry<String, String> header : file.headers.entrySet()) {
                    exchange.getResponseHeaders().add(header.getKey(), header.getValue());
                }
                System.out.println("[apiserver] GET " + host + path + " -> 200 (file)");
            } else {
                status = 404;
                System.out.println("[apiserver] " + method + " " + host + path + " -> 404");
                bytes = Reply.error(404, "no such path: " + method + " " + path).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            bytes = Reply.error(500, e.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
