package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.mmkv.MMKV;

import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigInternal;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.internal.IquickCallBizDelegate;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetail;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvCompatImpl;
import com.valdanor.pinduoduo.remote_config_default_impl.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Remote config as RemoteConfigInitTask starts it: the provider below is the app's (same stores,
 * meta info, key source, long-link registration), except that Titan and the account manager are
 * replaced by what the test drives. QuickCall is joined to an in-process server the way
 * QuickCallInitTask joins its delegate; the server keeps what the test puts in it and records
 * every request.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobsTest {
    private static final Server SERVER = new Server();
    private static final List<RcProvider.OnLongLinkMsgListener> LONG_LINK = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    @Before
    public void bootstrap() {
        Application app = RuntimeEnvironment.getApplication();
        if (!Foundation.isInited()) {
            Foundation.setAppToolsImplClz(AppToolsImpl.class);
            Foundation.init(app, () -> "device-1");
        }
        Foundation.instance().environment().setEnv(Environment.Type.PROD);
        if (!RemoteConfig.hasInitProvider()) {
            // MmkvInitTask runs before RemoteConfigInitTask.
            MMKV.initialize(app);
            MmkvFactory.init(app, app.getPackageName(), true, false, true, new MmkvLibLoader() {
                @Override
                public void loadLibrary(String libName) {
                }

                @Override
                public boolean isInitAllowed() {
                    return true;
                }
            });
            RemoteConfig.init(new AppRcProvider());
            QuickCallBizLogic.getInstance().setIquickCallBizDelegate(new ServerDelegate());
            // Preceding run's saved config (what a verified download leaves in the config store).
            RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get()
                    .put("upgrade.tinkerRetryCount", "{\"d\":\"7\"}");
        }
    }

    @Test
    public void bootstrapFinishesInit() {
        assertTrue(MUtils.isMainProcess());
        assertTrue(RemoteConfig.instance() instanceof RemoteConfigInternal);
        assertTrue(RemoteConfig.hasFinishInit());
        // MainTrigger's UpdateManager registers for the 380004 config push.
        await("long-link listener", () -> !LONG_LINK.isEmpty());
    }

    @Test
    public void storedValueAndDefault() {
        assertEquals("7", RemoteConfig.instance().get("upgrade.tinkerRetryCount", "5"));
        assertEquals("5", RemoteConfig.instance().get("upgrade.unknownKey", "5"));
        // No preset config is shipped (assets A94/A25): init ends without a config version.
        assertNull(RemoteConfig.instance().getConfigCurVersion());
    }

    @Test
    public void pddConfigHeaderStartsDownloadThatFailsSignature() throws Exception {
        String cv = "abc1" + MUtils.getFormat2AppVersion() + "00000002";
        SERVER.pddConfig = "001," + cv + ",0";
        QuickCall.ofBusiness("https://api.example/api/station/info").build().execute(String.class);

        await("config download", () -> SERVER.paths.stream().anyMatch(p -> p.contains("/mobile_config/")));
        await("signature rejected", () -> REPORTS.stream().anyMatch(r ->
                "verify_fail".equals(r.get("event")) && cv.equals(r.get("newVersion"))));
        assertNull(RemoteConfig.instance().getConfigCurVersion());
    }

    @Test
    public void abAndExperimentStoresServeValuesAndNotify() {
        AtomicInteger abChanged = new AtomicInteger();
        AtomicInteger expChanged = new AtomicInteger();
        // The process registers its event receiver once, on the Application of the first test;
        // Robolectric drops receivers between tests, so this test's Application gets one too.
        new EventDispatcher(ListenerManager.getInstance(), RuntimeEnvironment.getApplication());
        RemoteConfig.staticRegisterABChangeListener("ab_station_map", false, abChanged::incrementAndGet);
        RemoteConfig.staticRegisterExpKeyChangedListener("exp_route_style", false, expChanged::incrementAndGet);
        SERVER.ab.put("ab_station_map", true);
        SERVER.exp.put("exp_route_style", "grid");

        RemoteConfig.instance().updateABManually();
        RemoteConfig.instance().updateABExpManual();

        await("ab value", () -> RemoteConfig.instance().isFlowControl("ab_station_map", false));
        await("exp value", () -> "grid".equals(RemoteConfig.instance().getExpValue("exp_route_style", "")));
        await("listeners", () -> abChanged.get() > 0 && expChanged.get() > 0);
        assertFalse(RemoteConfig.instance().isFlowControl("ab_unknown", false));
    }

    @Test
    public void pushForceUpdateKeysRequestsExperiments() {
        await("long-link listener", () -> !LONG_LINK.isEmpty());
        LONG_LINK.get(0).handleMessage("{\"force_update_keys\":[\"exp_pushed_key\"]}");

        await("experiment request", () -> SERVER.bodies.stream().anyMatch(b ->
                b.contains("force_update_keys") && b.contains("exp_pushed_key")));
    }

    @Test
    public void loginChangeCarriesNewUid() {
        // What RemoteConfigInitTask.onReceive does for message_login_status_change.
        RemoteConfig.instance().onLoggingStateChanged("uid-42");

        assertEquals("uid-42", Initializer.getMyMMKV().get("cur_uid", null));
        await("ab request with uid", () -> SERVER.bodies.stream().anyMatch(b ->
                b.contains("\"business_id\":\"uid-42\"")));
    }

    private static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The app's provider (RemoteConfigInitTask), with long link and reports observed. */
    private static class AppRcProvider implements RcProvider {
        @Override
        public Supplier<MyMMKV> createKv(String name, boolean multiProcess) {
            return Functions.cache(() -> new MmkvCompatImpl(name, multiProcess));
        }

        @Override
        public MetaInfo provideMetaInfo() {
            return new MetaInfo("09602", "096", "delivery_Android");
        }

        @Override
        public void registerLongLinkMsgListener(OnLongLinkMsgListener listener) {
            LONG_LINK.add(listener);
        }

        @Override
        public String provideUid() {
            return "";
        }

        @Override
        public void pmmReport(long id, Map<String, String> tags, Map<String, String> values, Map<String, Long> longs) {
            if (tags != null) {
                REPORTS.add(tags);
            }
        }

        @Override
        public IControlCenter getControlCenter() {
            return new IControlCenter() {
            };
        }

        @Override
        public String getAppArch() {
            return "arm64-v8a";
        }

        @Override
        public String getRunTimeArch() {
            return "arm64-v8a";
        }

        @Override
        public String getSecretKey(int index) {
            return Security.getString(index);
        }

        @Override
        public byte[] getIv(int index) {
            return Security.getByte(index);
        }

        @Override
        public boolean isForeground() {
            return Foundation.instance().appTools().isForeground();
        }
    }

    /** Joins QuickCall to the server; responses are parsed by QuickCall's own default parsing. */
    private static class ServerDelegate implements IquickCallBizDelegate {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(RemoteConfig.instance().interceptor())
                .addInterceptor(SERVER)
                .build();

        @Override
        public Call getApiCall(Request request, Options options) {
            return client.newCall(request);
        }

        @Override
        public Call getWebfastCall(Request request, Options options) {
            return client.newCall(request);
        }

        @Override
        public OkHttpClient getWebfastClient() {
            return client;
        }

        @Override
        public com.valdanor.pinduoduo.arch.quickcall.Response processResponse(Response response, java.lang.reflect.Type type, QuickCall call) {
            return null;
        }

        @Override
        public List<String> lookupIpForHost(String host) {
            return null;
        }

        @Override
        public void qcRequestEnd(String title, RequestDetail requestDetail) {
        }

        @Override
        public boolean getLiteAb(String key, boolean defaultValue) {
            return defaultValue;
        }
    }

    /**
     * Answers the config, A/B and experiment endpoints and the business host from what the test
     * stored; other requests go on to the network.
     */
    private static class Server implements Interceptor {
        final List<String> paths = new CopyOnWriteArrayList<>();
        final List<String> bodies = new CopyOnWriteArrayList<>();
        final Map<String, Boolean> ab = new ConcurrentHashMap<>();
        final Map<String, String> exp = new ConcurrentHashMap<>();
        final AtomicInteger version = new AtomicInteger(1000);
        volatile String pddConfig;

        @Override
        public Response intercept(Chain chain) throws java.io.IOException {
            Request request = chain.request();
            String path = request.url().encodedPath();
            paths.add(path + "?" + request.url().encodedQuery());
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                bodies.add(buffer.readUtf8());
            }
            Response.Builder response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK");
            String body;
            if (path.endsWith("/api/app/v2/abtest")) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, Boolean> e : ab.entrySet()) {
                    items.append(items.length() == 0 ? "" : ",")
                            .append("{\"k\":\"").append(e.getKey()).append("\",\"v\":").append(e.getValue()).append(",\"t\":1}");
                }
                int ver = version.incrementAndGet();
                body = "{\"ab_ver\":" + ver + ",\"type\":0,\"digest\":\"ab" + ver + "\",\"items\":[" + items + "]}";
            } else if (path.endsWith("/api/app/v2/experiment")) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, String> e : exp.entrySet()) {
                    items.append(items.length() == 0 ? "" : ",").append("\"").append(e.getKey())
                            .append("\":{\"k\":\"").append(e.getKey()).append("\",\"v\":\"").append(e.getValue())
                            .append("\",\"t\":\"tag1\"}");
                }
                int ver = version.incrementAndGet();
                body = "{\"exp_ver\":" + ver + ",\"digest\":\"exp" + ver + "\",\"ks\":{" + items + "}}";
            } else if (path.contains("/mobile_config/")) {
                // Whatever is served here cannot carry a signature of the embedded key.
                response.header("x-cos-meta-config-ms", "bm90LXNpZ25lZA==")
                        .header("x-cos-meta-config-s", "").header("x-cos-meta-config-m", "");
                body = "not-signed-config";
            } else if ("api.example".equals(request.url().host())) {
                if (pddConfig != null) {
                    response.header("PDD-CONFIG", pddConfig);
                }
                body = "{}";
            } else {
                return chain.proceed(request);
            }
            return response.body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        }
    }
}
