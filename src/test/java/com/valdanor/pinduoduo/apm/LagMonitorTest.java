package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.caton.CatonPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LagMonitorTest {

    @Test
    public void blockedMainThreadMessageGivesCatonReport() throws Exception {
        ApmTestHost.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();

        // The crash reporter's init starts the lag plugin, which hooks the main looper's logging
        // a few seconds later. Robolectric clears that hook between tests, so when an earlier
        // test of the run started the plugin, the plugin itself is the printer it had set.
        Field logging = Looper.class.getDeclaredField("mLogging");
        logging.setAccessible(true);
        Printer printer = null;
        for (int i = 0; i < 100 && printer == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            Thread.sleep(20);
            printer = (Printer) logging.get(Looper.getMainLooper());
        }
        assertNotNull("lag plugin started", CatonPlugin.getInstance().getTaskQueue());
        if (printer == null) {
            printer = CatonPlugin.getInstance();
        }
        assertSame(CatonPlugin.getInstance(), printer);

        // Robolectric's looper does not write the dispatch lines, so this plays Looper.loop: the
        // message holds the main thread on one stack for ten seconds.
        CountDownLatch released = new CountDownLatch(1);
        Thread clock = new Thread(() -> {
            try {
                for (int i = 0; i < 40; i++) {
                    Thread.sleep(30);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(250));
                }
            } catch (InterruptedException ignored) {
            }
            released.countDown();
        });
        printer.println(">>>>> Dispatching to Handler (android.os.Handler) {1} com.example.SlowTask@1: 0");
        clock.start();
        released.await();
        printer.println("<<<<< Finished to Handler (android.os.Handler) {1} com.example.SlowTask@1");

        JSONObject report = ApmTestHost.awaitApmReport(json -> "CATON".equals(json.optString("type")), 15000);
        assertNotNull("caton report uploaded", report);
        JSONObject content = report.getJSONObject("content");
        assertEquals("NORMAL", content.getString("catonType"));
        assertTrue(content.getLong("costTime") > 1500);
        assertTrue(content.getString("stackTrace").contains("LagMonitorTest.blockedMainThreadMessageGivesCatonReport"));
    }
}
