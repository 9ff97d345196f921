package com.valdanor.pinduoduo.dynamic_so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 5: a dynamic .so is fetched as a vita component and the caller always hears back. The app is
 * in the foreground, so the engine asks the component host; with no component server there the
 * fetch fails, and the failure reaches the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicSoFetchTest {

    @Test
    public void checkAndFetchSoAlwaysCallsBack() throws Exception {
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

        app.registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        VitaManager.get();
        Robolectric.buildActivity(Activity.class).setup();

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> outcome = new AtomicReference<>();
        final AtomicReference<String> message = new AtomicReference<>();
        DynamicSOTask.checkAndFetchSo(Collections.singletonList("pxing_android"), new DynamicSOTask.SoFetchCallback() {
            @Override
            public void onSoReady(String name) {
                outcome.set("ready:" + name);
                done.countDown();
            }

            @Override
            public void onSoFail(String name, String errMsg) {
                outcome.set("fail:" + name);
                message.set(errMsg);
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 60_000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            done.await(200, TimeUnit.MILLISECONDS);
        }
        assertTrue("no callback", done.getCount() == 0);
        assertEquals("fail:pxing_android", outcome.get());
        assertNotEquals("AppBackground", message.get());
    }
}
