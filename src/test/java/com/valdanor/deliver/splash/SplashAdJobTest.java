package com.valdanor.deliver.splash;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.deliver.MainActivity;
import com.valdanor.deliver.R;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ShownViews;
import com.valdanor.testing.ReturningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash advertisement for a logged-in courier, from the API server stand-in
 * (stubs/apiserver): its material was downloaded on an earlier launch, the query answers within
 * the splash's one-second window, the ad shows with its skip countdown and its show is reported
 * (operate_type 1); skipping opens home. One test in this JVM: the splash asks only on the first
 * resume of a process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class SplashAdJobTest {

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    /**
     * Runs what is due on the main thread without moving its clock, which the splash's one-second
     * window is counted on.
     */
    private static void awaitNow(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void adShowsCountsDownAndSkipOpensHome() throws Exception {
        ApiServer api = Courier.signIn();
        SplashConfigEntity.AdvertisementConfig ad = new SplashConfigEntity.AdvertisementConfig();
        synchronized (api.state()) {
            JsonObject served = api.state().data.getAsJsonObject("splash").getAsJsonArray("advertisements")
                    .get(0).getAsJsonObject();
            ad.materialLink = served.get("show_material_link").getAsString();
            ad.showType = served.get("show_type").getAsInt();
        }
        // An earlier launch fetched the material (SplashManager preloads it on a worker).
        new Thread(() -> SplashResourceManager.preloadResource(ad)).start();
        awaitNow(() -> SplashResourceManager.hasCachedResource(ad.materialLink));

        Activity splash = ReturningApp.open();
        awaitNow(() -> splash.findViewById(R.id.mTvSkipSplash) != null
                && ((ImageView) splash.findViewById(R.id.mImgAdLogo)).getDrawable() != null);
        TextView skip = splash.findViewById(R.id.mTvSkipSplash);
        assertEquals("跳过 3", skip.getText().toString());
        awaitNow(() -> {
            synchronized (api.state()) {
                JsonObject shown = api.state().accountByMobile(Courier.MOBILE).getAsJsonObject("advertisement_operations");
                return shown != null && shown.has("ad-1/1") && shown.get("ad-1/1").getAsInt() == 1;
            }
        });
        // The server said when to ask again: not before then.
        assertFalse(SplashController.shouldRequestSplash());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("跳过 2", skip.getText().toString());
        ShownViews.tap(skip);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
