package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil3;
import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The leak monitor as the start's MemoryLeakInitTask runs it. This build is not debuggable, so the
 * release rules hold: a found leak is dumped only in the foreground, after three activities, and
 * on a device whose benchmark level is strong enough.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class LeakMonitorTest {

    @Test
    public void destroyedActivityStillHeldIsFoundAndDumpedOnlyOnAStrongDevice() throws Exception {
        ApmTestHost.start();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity held = controller.get();
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Activity.class).setup();

        // Detection rounds run every 30 s; a leak counts once it outlived the 90 s delay and a
        // collection ran.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            System.gc();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        }
        Thread.sleep(500);

        assertNotNull(held);
        assertTrue(logged("Papm.Leak.RefWatcher", "find leak: " + Activity.class.getName()));
        if (DeviceUtil3.getDeviceBenchmarkLevel(RuntimeEnvironment.getApplication()) >= 20) {
            // The xdl and mdumper libraries are not in this build: the dump reports failure.
            assertTrue(logged("Papm.Leak.Detector", "dump hprof finish, res: false"));
        } else {
            assertTrue(logged("Papm.Leak.Detector", "not good device return"));
            assertFalse(logged("Papm.Leak.Detector", "dump hprof start"));
        }
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
