package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Printer;

import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * Lag detection as the start joins it: ApmReportInitTask starts the lag plugin, which hands the
 * main looper's logging to the looper monitor when the experiment ab_start_looper_monitor enables
 * it (LooperMonitorInitTask); a message that holds the main thread on one stack is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class LagMonitorTest {

    @Test
    public void blockedMainThreadMessageGivesCatonReport() throws Exception {
        ApmTestHost.start();

        // Three seconds after it started, the lag plugin reads the experiment
        // ab_start_looper_monitor (LooperMonitorInitTask) and, as it enables the looper monitor,
        // hands it the main looper's logging.
        Field logging = Looper.class.getDeclaredField("mLogging");
        logging.setAccessible(true);
        Printer printer = null;
        for (int i = 0; i < 100 && printer == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            Thread.sleep(20);
            printer = (Printer) logging.get(Looper.getMainLooper());
        }
        assertSame(LooperMonitor.getInstance(), printer);

        // Robolectric's looper does not write the dispatch lines, so this plays Looper.loop: a
        // quick message, then one that holds the main thread on one stack for four seconds (the
        // monitor samples on the looper clock and times the stack by the wall clock).
        printer.println(">>>>> Dispatching to Handler (android.os.Handler) {1} com.example.QuickTask@1: 0");
        printer.println("<<<<< Finished to Handler (android.os.Handler) {1} com.example.QuickTask@1");
        CountDownLatch released = new CountDownLatch(1);
        Thread clock = new Thread(() -> {
            try {
                for (int i = 0; i < 40; i++) {
                    Thread.sleep(100);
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
