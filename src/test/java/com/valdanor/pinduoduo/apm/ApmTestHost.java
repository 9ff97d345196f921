package com.valdanor.pinduoduo.apm;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.startup.initTask.FoundationSetupInitTask;
import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.abtest.AbTestInitializer;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigService;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.config.ConfigStatListener2;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.startup.initTask.ApmReportInitTask;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

/**
 * The app's start for the APM tests: remote config and AB values as the servers would hand them
 * out, a logged-in courier, a local report server, then ApmReportInitTask as the program runs it
 * first.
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
    private static HttpServer server;
    private static boolean started;

    /** AB values as the experiment server sets them for these tests. */
    public static class TestAb implements AbTestProvider {
        private static final Map<String, String> VALUES = new HashMap<>();

        static {
            VALUES.put("ab_caton_upload_1420", "true");
            VALUES.put("ab_leak_upload_1420", "true");
            VALUES.put("ab_enable_downgrade_so_load_failed_5840", "true");
        }

        @Override
        public IAbTest ab() {
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class[]{IAbTest.class},
                    (proxy, method, args) -> {
                        if (args == null || !(args[0] instanceof String)) return null; // listeners: nothing changes
                        String value = VALUES.get((String) args[0]);
                        if (method.getName().equals("isFlowControl")) {
                            return value != null ? Boolean.valueOf(value) : args[1];
                        }
                        return value != null ? value : args[1];
                    });
        }

        @Override
        public AbOptional optional() {
            return (key, def) -> def;
        }
    }

    /** Remote config pointing the report endpoints at the local server. */
    public static class TestConfig implements ConfigService {
        @Override
        public String getConfiguration(String key, String defValue) {
            String host = "127.0.0.1:" + server.getAddress().getPort();
            if ("apm.base_common_config".equals(key)) {
                return "{\"releaseDemetonUrl\":\"http://" + host + "/cmt/j.webp\",\"nonReleaseDemetonUrl\":\"http://"
                        + host + "/cmt/j.webp\"}";
            }
            if ("pmm.request_config".equals(key)) {
                return "{\"origin_host\":\"" + host + "\",\"report_scheme\":\"http\"}";
            }
            return defValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return true;
        }

        @Override
        public boolean staticRegisterListener(String key, boolean notify, ConfigChangeListener listener) {
            return true;
        }

        @Override
        public void registerConfigStatListener(ConfigStatListener2 listener) {
        }

        @Override
        public boolean isUpdatedCurrentProcess() {
            return true;
        }
    }

    /**
     * Robolectric gives every test a new Application, so the app start (ApmReportInitTask) runs
     * for each; the server and the remote values are set up once.
     */
    static synchronized void start(Application app) throws Exception {
        // Past the first launch (privacy consent): before it, the network client reads no addresses.
        KvStore.markNotFirstLaunch(app);
        if (!started) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Post post = new Post(exchange.getRequestURI().getPath(), readAll(exchange.getRequestBody()));
                exchange.getRequestHeaders().forEach((k, v) -> post.headers.put(k.toLowerCase(), v.get(0)));
                POSTS.add(post);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            ConfigServiceProxy.getInstance().setDelegateClass(TestConfig.class);
            AbTestInitializer.setProviderClass(TestAb.class);
            // The start sets up Foundation before the report tasks.
            new FoundationSetupInitTask().init(app);
        }
        AppContext.getInstance().getAccountManager().setUserInfo("10001", "courier");
        new ApmReportInitTask().init(app);
        if (!started) {
            // The crash reporter's init finishes in the background by starting the lag plugin.
            for (int i = 0; i < 200 && CatonPlugin.getInstance().getTaskQueue() == null; i++) {
                Thread.sleep(50);
            }
            started = true;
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
