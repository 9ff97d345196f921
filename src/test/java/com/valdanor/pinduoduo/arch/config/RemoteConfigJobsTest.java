package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ServedAb;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Remote config as the app's start joins it: RemoteConfigInitTask's provider, QuickCall over the
 * app's API client, the config push through Titan. A local server stands for the API, A/B and
 * config hosts (test hosts file). The config's stores and event receiver are set up once a
 * process, on the Application of the first test, so the test that reads the store and listens
 * runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteConfigJobsTest {
    private static final ServedAb SERVED = new ServedAb();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String pddConfig;
    private DeliverTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new DeliverTestServer((path, body, exchange) -> {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + path + " " + body);
            String reply = SERVED.reply(path);
            if (reply != null) {
                return reply;
            } else if (path.startsWith("/api/one/mobile_config/")) {
                // Whatever is served here cannot carry a signature of the embedded key.
                exchange.getResponseHeaders().add("x-cos-meta-config-ms", "bm90LXNpZ25lZA==");
                return "not-signed-config";
            }
            if (pddConfig != null) {
                exchange.getResponseHeaders().add("PDD-CONFIG", pddConfig);
            }
            return "{}";
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void abValuesFromTheServersConfigFromTheStoreElseDefaults() {
        // What a verified download of an earlier run left in the config store.
        RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get()
                .put("upgrade.tinkerRetryCount", "{\"d\":\"7\"}");
        AtomicInteger abChanged = new AtomicInteger();
        RemoteConfig.staticRegisterABChangeListener("ab_station_map", false, abChanged::incrementAndGet);
        SERVED.ab.put("ab_station_map", true);
        SERVED.exp.put("exp_route_style", "grid");

        ReturningApp.open();

        await("ab value", () -> RemoteConfig.instance().isFlowControl("ab_station_map", false));
        await("exp value", () -> "grid".equals(RemoteConfig.instance().getExpValue("exp_route_style", "")));
        await("listener", () -> abChanged.get() > 0);
        assertFalse(RemoteConfig.instance().isFlowControl("ab_unknown", false));
        assertEquals("7", RemoteConfig.instance().get("upgrade.tinkerRetryCount", "5"));
        assertEquals("5", RemoteConfig.instance().get("upgrade.unknownKey", "5"));
        // No preset config is shipped (assets A94/A25): init ends without a config version.
        assertNull(RemoteConfig.instance().getConfigCurVersion());
    }

    @Test
    public void configHeaderStartsDownloadThatFailsSignature() throws Exception {
        String cv = "abc1" + MUtils.getFormat2AppVersion() + "00000002";
        pddConfig = "001," + cv + ",0";
        QuickCall.ofBusiness("https://take-api.deliver.example/api/station/info").build().execute(String.class);

        await("config download", () -> requests.stream().anyMatch(r -> r.startsWith("cfg.assets.example/api/one/mobile_config/")));
        await("signature rejected", () -> ShadowLog.getLogsForTag("PinRC.ConfigReportUpdate").stream().anyMatch(l ->
                l.msg.contains("event=verify_fail") && l.msg.contains("newVersion=" + cv)));
        assertNull(RemoteConfig.instance().getConfigCurVersion());
    }

    @Test
    public void loginMessageAsksForAbWithTheNewUid() {
        // What LoginActivity sends once the courier is logged in; the account's auth token is its
        // uid.
        AppContext.getInstance().getAccountManager().setLoginInfo("tok-42", "u-42");
        Message2 message = new Message2();
        message.name = "message_login_status_change";
        message.put("login", true);
        MessageCenter.getInstance().send(message);

        await("ab request with uid", () -> requests.stream().anyMatch(r ->
                r.startsWith("rc-gateway.example/api/app/v2/abtest") && r.contains("\"business_id\":\"u-42\"")));
        assertEquals("u-42", Initializer.getMyMMKV().get("cur_uid", null));
    }

    @Test
    public void pushForceUpdateKeysRequestsExperiments() {
        assertTrue(TitanPushDispatcher.handleMessage(380004,
                new TitanPushMessage(380004, 0, "m1", "{\"force_update_keys\":[\"exp_pushed_key\"]}")));

        await("experiment request", () -> requests.stream().anyMatch(r ->
                r.startsWith("take-api.deliver.example/api/app/v2/experiment") && r.contains("exp_pushed_key")));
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
}
