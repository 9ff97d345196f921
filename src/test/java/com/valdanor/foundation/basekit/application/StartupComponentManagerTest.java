package com.valdanor.foundation.basekit.application;

import android.app.Application;

import com.valdanor.pinduoduo.log.startup.StartupStageComponentConfig;
import com.valdanor.pinduoduo.log.startup.StartupStageListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The startup stages that the idle-time jobs hang on: home render starts them, then the idle and
 * user-idle timeouts space them out; each comes once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupComponentManagerTest {

    @Test
    public void homeRenderDrivesStartIdleComplete() {
        List<String> stages = new ArrayList<>();
        StartupComponentManager.addStageListener(new StartupStageListener() {
            @Override
            public void onStart(boolean fast) {
                stages.add("start:" + fast);
            }

            @Override
            public void onIdle(boolean fast) {
                stages.add("idle");
            }

            @Override
            public void onComplete(boolean fast) {
                stages.add("complete");
            }
        });
        StartupComponentManager.init(StartupStageComponentConfig.Builder.create()
                .withApplication((Application) RuntimeEnvironment.getApplication())
                .withMainProcess(true)
                .withObserveHomeRender(true)
                .withCompleteTimeoutMillis(15000)
                .withIdleTimeoutMillis(3000)
                .withUserIdleTimeoutMillis(10000)
                .build());
        ShadowLooper.idleMainLooper();
        assertEquals(0, stages.size());

        PageReadyHelper.reportReady();
        PageReadyHelper.reportReady();
        ShadowLooper.idleMainLooper();
        assertEquals("[start:true]", stages.toString());
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(1, stages.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[start:true, idle]", stages.toString());
        ShadowLooper.idleMainLooper(30000, TimeUnit.MILLISECONDS);
        // The complete timeout has passed as well, yet start does not come twice.
        assertEquals("[start:true, idle, complete]", stages.toString());
    }
}
