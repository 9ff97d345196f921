package com.valdanor.pinduoduo.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.message.Message2;
import com.valdanor.pinduoduo.basekit.message.MessageCenter;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.ShownViews;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import apiserver.ApiServer;

/**
 * Remote config as the app's start joins it: RemoteConfigInitTask's provider, QuickCall over the
 * app's API client, the config push through Titan, against the stand-in's A/B, experiment and
 * config servers (stubs/apiserver AbApi, RemoteConfigApi). The config's stores and event receiver
 * are set up once a process, on the Application of the first test, so the test that reads the
 * store and listens runs first. The stand-in runs for the whole class as well: what an operator
 * changes later reaches the app as what changed since the version it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteConfigJobsTest {
    private static ApiServer api;

    @Before
    public void setUp() throws Exception {
        if (api == null) {
            api = ApiServer.start();
        }
    }

    @AfterClass
    public static void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void appStartReadsTheServersAbValuesAndTheStoresConfig() {
        // What a verified download of an earlier run left in the config store.
        RemoteConfig.getRcProvider().createKv("mango-config-kv", true).get()
                .put("upgrade.tinkerRetryCount", "{\"d\":\"7\"}");
        AtomicInteger abChanged = new AtomicInteger();
        RemoteConfig.staticRegisterABChangeListener("ab_splash_must_request", false, abChanged::incrementAndGet);
        api.state().setAbFlag("ab_splash_must_request", true);

        ReturningApp.open();

        // The data file's experiment and the operator's flag.
        ShownViews.waitFor(() -> "true".equals(RemoteConfig.instance().getExpValue("ab_wait_rm_upgrade_13200", "")));
        ShownViews.waitFor(() -> RemoteConfig.instance().isFlowControl("ab_splash_must_request", false));
        ShownViews.waitFor(() -> abChanged.get() > 0);
        assertFalse(RemoteConfig.instance().isFlowControl("ab_unknown", false));
        assertEquals("7", RemoteConfig.instance().get("upgrade.tinkerRetryCount", "5"));
        assertEquals("5", RemoteConfig.instance().get("upgrade.unknownKey", "5"));
    }

    @Test
    public void gatewaySendsTheAppForTheConfigFileWhichItRefusesUnsigned() throws Exception {
        // Every reply of the app's API client carries the gateway's versions.
        QuickCall.ofBusiness("https://take-api.deliver.example/sixers/api/user/getPasswordPublicKey").build().execute(String.class);

        ShownViews.waitFor(() -> configReports("verify_fail").anyMatch(l -> l.contains("empty x-cos-meta-config-ms")));
        String cv = configReports("verify_fail").findFirst().get().replaceAll(".*newVersion=(\\w+).*", "$1");
        assertTrue(configReports("download_succ").anyMatch(l ->
                l.contains("downloadUrl=https://cfg.assets.example/api/one/mobile_config/fulldose?cv=" + cv + "&")));
        // No preset config is shipped (assets A94/A25): the app stays without a config version.
        assertNull(RemoteConfig.instance().getConfigCurVersion());
    }

    @Test
    public void heldCvWithoutItsDataFileFetchesTheWholeFileNotADiff() throws Exception {
        // A config version the app holds without its data file; the operator then publishes a
        // newer revision.
        String heldCv = RemoteConfig.getRcProvider().provideMetaInfo().configAppNumber + "1"
                + MUtils.getFormat2AppVersion() + "00000000";
        Initializer.getMyMMKV().put("mango.local_config_version", "{\"cv\":\"" + heldCv + "\"}");
        JsonObject remoteConfig = api.state().data.getAsJsonObject("remote_config");
        remoteConfig.addProperty("revision", remoteConfig.get("revision").getAsInt() + 1);
        QuickCall.ofBusiness("https://take-api.deliver.example/sixers/api/user/getPasswordPublicKey").build().execute(String.class);

        ShownViews.waitFor(() -> configReports("verify_fail").anyMatch(l -> l.contains("oldVersion=" + heldCv)));
        // With no file to patch, the whole file is asked for as a whole, not as a diff.
        assertTrue(configReports("download_start").allMatch(l -> l.contains("isDiff=false")));
    }

    @Test
    public void loginMessageFetchesAbForTheNewUid() {
        // The operator drops the flag the app got at the start.
        api.state().setAbFlag("ab_splash_must_request", null);
        // What LoginActivity sends once the courier is logged in; the session's token is the uid
        // (RemoteConfigInitTask).
        Courier.signIn(api, Courier.MOBILE);
        String uid = AppContext.getInstance().getAccountManager().getAuthToken();
        Message2 message = new Message2();
        message.name = "message_login_status_change";
        message.put("login", true);
        MessageCenter.getInstance().send(message);

        ShownViews.waitFor(() -> uid.equals(ABWorker.getDataUid()));
        assertEquals(uid, Initializer.getMyMMKV().get("cur_uid", null));
        assertFalse(RemoteConfig.instance().isFlowControl("ab_splash_must_request", false));
    }

    @Test
    public void pushForceUpdateKeysFetchesTheChangedExperiment() {
        api.state().setExperiment("deliver_order_remark_cnt_15400", "80");
        assertTrue(TitanPushDispatcher.handleMessage(380004,
                new TitanPushMessage(380004, 0, "m1", "{\"force_update_keys\":[\"deliver_order_remark_cnt_15400\"]}")));

        ShownViews.waitFor(() -> "80".equals(AbTestManager.getValue("deliver_order_remark_cnt_15400", "50")));
        assertEquals("true", RemoteConfig.instance().getExpValue("ab_wait_rm_upgrade_13200", ""));
    }

    private static Stream<String> configReports(String event) {
        return ShadowLog.getLogsForTag("PinRC.ConfigReportUpdate").stream().map(l -> l.msg)
                .filter(msg -> msg.contains("event=" + event));
    }
}
