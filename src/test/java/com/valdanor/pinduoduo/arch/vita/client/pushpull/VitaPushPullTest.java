package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Looper;

import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.startup.initTask.titan.TitanInitTask;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Job 4: the main process fetched the pull-push switches with the splash (an operator turned them
 * on in the stand-in's A/B state); in the titan process, where TitanInitTask registers
 * MetaInfoDataCenter's handler as its annotation says, a push of biz type 10125 pulls the meta
 * info from the component host (the stand-in), as none is stored yet. The next push (user_seq one
 * higher) abandons a component, and a store read afresh, as after a restart, still lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class VitaPushPullTest {

    @Test
    public void pushOfBizType10125PullsMetaInfo() throws Exception {
        ApiServer api = Courier.signIn();
        try {
            api.state().setExperiment("ab_vita_pull_push_query_6380", "true");
            api.state().setExperiment("vita_remove_config_updated_judge_7220", "true");
            ReturningApp.open();
            waitFor(() -> AbTestManager.getBoolean("ab_vita_pull_push_query_6380", false)
                    && AbTestManager.getBoolean("vita_remove_config_updated_judge_7220", false));

            Application app = RuntimeEnvironment.getApplication();
            Object boundApp = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
            ReflectionHelpers.setField(boundApp, "processName", app.getPackageName() + ":titan");
            new TitanInitTask().init(app);

            assertTrue(TitanPushDispatcher.handleMessage(10125,
                    new TitanPushMessage(10125, 0, "m1", "{\"user_seq\":3,\"user_env\":\"PROD\"}")));
            waitFor(() -> {
                synchronized (api.state()) {
                    return api.state().array("component_pulls").size() > 0
                            && api.state().array("component_pulls").get(0).getAsJsonObject().has("components");
                }
            });

            waitFor(() -> !(boolean) ReflectionHelpers.getField(MetaInfoDataCenter.getInstance(), "pulling")
                    && new CompMetaStore().getCurrentMetaInfoModel() != null);
            long seq = new CompMetaStore().getCurrentMetaInfoModel().getUserSeq();
            String compId = "com.valdanor.pinduoduo.v7alibpxing_android";
            assertTrue(TitanPushDispatcher.handleMessage(10125, new TitanPushMessage(10125, 0, "m2",
                    "{\"user_seq\":" + (seq + 1) + ",\"user_env\":\"PROD\",\"latest\":[{\"cpnt_id\":\""
                            + compId + "\",\"operation\":2}]}")));
            waitFor(() -> new CompMetaStore().getCurrentMetaInfoModel().getUserSeq() == seq + 1);
            assertTrue(new CompMetaStore().getCurrentMetaInfoModel().getAbandonList().contains(compId));
        } finally {
            ApiServer.stop();
        }
    }

    @Test
    public void queryInTheMainProcessIsAnsweredWhileTitanIsNotRunning() throws Exception {
        Courier.signIn();
        try {
            ReturningApp.open();
            QueryReq req = new QueryReq();
            req.setComponents(Collections.singletonList(UpdateComp.fromOnlyName("com.valdanor.pinduoduo.v7alibpxing_android")));
            AtomicReference<QueryResp> answer = new AtomicReference<>();
            new PushPullVitaClient().query(req, (code, resp) -> answer.set(resp));
            waitFor(() -> answer.get() != null);
        } finally {
            ApiServer.stop();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
