package com.valdanor.pinduoduo.arch.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Schedulers;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Foundation as FoundationSetupInitTask and EnvironmentInitTask set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationToolsTest {

    @Test
    public void appToolsAndEnvironment() {
        Application app = RuntimeEnvironment.getApplication();
        // Past the first launch (privacy consent), system services may be asked.
        KvStore.markNotFirstLaunch(app);
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation foundation = Foundation.init(app, () -> "device-1");
        AppTools tools = foundation.appTools();

        assertEquals(app.getPackageName(), tools.processName());
        assertEquals("device-1", tools.deviceId());
        assertTrue(tools.versionCode() >= 0);
        // No APK signing block under the test runner: the channel falls back to UNKNOWN.
        assertEquals("UNKNOWN", tools.channelComposite());
        assertEquals(-1L, tools.internalNo());

        // Built the way Foundation builds its AppTools, on this test's Application (the Foundation
        // singleton may hold an earlier test's).
        AppTools current = Foundation.newAppToolsImplInstance((msg, e) -> { }, app, new Foundation.InitProvider() {
            @Override
            public String pddId() {
                return "device-1";
            }
        });
        assertFalse(current.isForeground());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(current.isForeground());
        activity.stop();
        assertFalse(current.isForeground());

        Environment env = foundation.environment();
        env.setEnv(Environment.Type.PROD);
        assertTrue(env.isProd());
        env.setEnv(Environment.Type.TEST);
        assertEquals(Environment.Type.TEST, env.current());
        assertFalse(env.isProd());
    }

    @Test
    public void cancelAfterCompletionKeepsResult() {
        Valuable<String> channel = Valuable.call(() -> "gw", Schedulers.direct());
        Valuable<Integer> length = channel.map(String::length);
        assertEquals(Integer.valueOf(2), length.get());
        // Canceling the finished map stage passes the cancel on to its finished upstream.
        length.cancel();
        assertEquals(Integer.valueOf(2), length.get());
        assertEquals("gw", channel.get());
    }
}
