package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;

import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.abtest.AbTestInitializer;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.upgrade.UpgradeTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Job 4: in the titan process, where the annotation registers it, a push of biz type 10125 reaches
 * MetaInfoDataCenter's handler; with no meta info stored yet, it pulls it from the component host.
 */
@RunWith(RobolectricTestRunner.class)
public class VitaPushPullTest {

    /** The pull-push query switch and the config-updated judge are on. */
    public static class PullPushOn implements AbTestProvider {
        @Override
        public IAbTest ab() {
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class[]{IAbTest.class},
                    (proxy, method, args) -> {
                        boolean on = "ab_vita_pull_push_query_6380".equals(args[0])
                                || "vita_remove_config_updated_judge_7220".equals(args[0]);
                        Object def = args.length > 1 ? args[1] : null;
                        if (method.getReturnType() == boolean.class) {
                            return on || Boolean.TRUE.equals(def);
                        }
                        return on ? "true" : def;
                    });
        }

        @Override
        public AbOptional optional() {
            return (key, def) -> def;
        }
    }

    @Test
    public void pushOfBizType10125PullsMetaInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewBaseApplication.context = app;
        NewBaseApplication.application = app;
        MmkvFactory.init(app, app.getPackageName(), true, false, true, new MmkvLibLoader() {
            @Override
            public boolean isInitAllowed() {
                return true;
            }

            @Override
            public void loadLibrary(String libName) {
            }
        });
        AbTestInitializer.setProviderClass(PullPushOn.class);
        Object boundApp = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(boundApp, "processName", app.getPackageName() + ":titan");

        UpgradeTestServer server = new UpgradeTestServer("/net/vita-server.p12");
        try {
            TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{new HostNetConfig(1, "longlink.example",
                    new String[]{"127.0.0.1"}, new int[]{443}, new String[]{}, new int[]{}, true, false)}, null,
                    new String[]{"gateway.example"}, "", 38, null);
            Titan.init(app, config, null, null, null);

            assertTrue(TitanPushDispatcher.handleMessage(10125,
                    new TitanPushMessage(10125, 0, "m1", "{\"user_seq\":3,\"user_env\":\"PROD\"}")));
            String pull = "/api/one-gateway-client/zone/v1/component/pull";
            UpgradeTestServer.waitFor(() -> server.find(pull) != null);
            UpgradeTestServer.Request request = server.find(pull);
            assertNotNull(request);
            assertTrue(request.host.startsWith("meta.vendor.example"));
            assertTrue(request.body, request.body.contains("\"components\""));
        } finally {
            server.stop();
        }
    }
}
