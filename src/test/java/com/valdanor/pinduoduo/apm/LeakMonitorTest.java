package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.startup.initTask.MemoryLeakInitTask;
import com.valdanor.startup.initTask.MmkvInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LeakMonitorTest {

    @Test
    public void destroyedActivityStillHeldIsFoundAndDumpFailsWithoutNativeLibrary() throws Exception {
        // MMKV comes first in the app's start; the courier id the dump needs is kept there.
        new MmkvInitTask().init(RuntimeEnvironment.getApplication());
        ApmTestHost.start(RuntimeEnvironment.getApplication());
        // A debuggable build dumps at once, on any device, instead of waiting for a strong device
        // and a day since the last upload.
        ApmContext.getInstance().getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new MemoryLeakInitTask().init(RuntimeEnvironment.getApplication());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity held = controller.get();
        controller.pause().stop().destroy();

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
        assertTrue(logged("Papm.Leak.Detector", "dump hprof start"));
        // The xdl and mdumper libraries are not in this build: the dump reports failure.
        assertTrue(logged("Papm.Leak.Detector", "dump hprof finish, res: false"));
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
