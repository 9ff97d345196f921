package com.valdanor.foundation.basekit.application;

import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * The startup stages as the app's start sets them up (DeliverApplicationLike, with the stage
 * listener TaskInitHelper registers): the home render starts them, then the idle and user-idle
 * timeouts space them out, and each stage's task helper runs once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class StartupComponentManagerTest {

    @Test
    public void homeRenderDrivesTheStageTasksOnceEach() {
        ShadowLooper.idleMainLooper();
        assertEquals("[]", helpersRun());

        // What the home page reports once drawn, here twice.
        PageReadyHelper.reportReady();
        PageReadyHelper.reportReady();
        ShadowLooper.idleMainLooper();
        assertEquals("[HomeIdleTaskHelper]", helpersRun());
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals("[HomeIdleTaskHelper]", helpersRun());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[HomeIdleTaskHelper, HomeReadyTaskHelper]", helpersRun());
        ShadowLooper.idleMainLooper(30000, TimeUnit.MILLISECONDS);
        // The complete timeout has passed as well, yet the start stage does not come twice.
        assertEquals("[HomeIdleTaskHelper, HomeReadyTaskHelper, UserIdleTaskHelper]", helpersRun());
    }

    private static String helpersRun() {
        List<String> helpers = ShadowLog.getLogs().stream()
                .filter(log -> log.tag.startsWith("StartupComponent.") && log.tag.endsWith("TaskHelper"))
                .map(log -> log.tag.substring("StartupComponent.".length()))
                .collect(Collectors.toList());
        return helpers.toString();
    }
}
