package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.crash.data.CrashIntent;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class CrashReporterTest {

    @Before
    public void startApp() throws Exception {
        ApmTestHost.start();
    }

    @Test
    public void uncaughtExceptionIsRecordedAndReported() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("courier list broken");
        }, "order-sync");
        worker.start();
        worker.join(15000);

        List<ExceptionBean> crashes = CrashReporter.getInstance().getRecentCrashes(10);
        ExceptionBean crash = crashes.get(0);
        assertEquals("java.lang.IllegalStateException", crash.getExceptionName());
        assertEquals("order-sync", crash.getCrashThreadName());
        assertTrue(crash.getCrashStacks().contains("courier list broken"));
        // Extra info from the app's APM environment and the launch id.
        assertNotNull(crash.getExtraInfo().get("apm_launchId"));
        assertNotNull(crash.getExtraInfo().get("manufacture"));

        JSONObject report = ApmTestHost.awaitApmReport(
                json -> crash.getId().equals(json.optJSONObject("content").optString("id")), 15000);
        assertNotNull("crash report uploaded", report);
        assertEquals("java_crash", report.getJSONObject("content").getString("tag"));
    }

    @Test
    public void crashIntentHoldsTheAppVersionAndTheDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "5c3e7a9b1d2f4608");
        CrashIntent intent = CrashIntent.create("java.lang.IllegalStateException", "courier list broken");

        assertEquals("1.54.0", ReflectionHelpers.getField(intent, "appVersion"));
        assertEquals("5c3e7a9b1d2f4608", ReflectionHelpers.getField(intent, "deviceId"));
    }

    @Test
    public void caughtExceptionGoesOutAsErrorReportOnly() throws Exception {
        // As PatchProxy and HttpCall hand over exceptions they caught.
        IllegalArgumentException caught = new IllegalArgumentException("patch method failed");
        CrashReporter.getInstance().report(caught);

        JSONObject report = ApmTestHost.awaitApmReport(
                json -> "patch method failed".equals(json.optJSONObject("content").optString("exceptionInfo")), 15000);
        assertNotNull("error report uploaded", report);
        JSONObject content = report.getJSONObject("content");
        assertEquals("handled", content.getString("tag"));
        assertEquals("java.lang.IllegalArgumentException", content.getString("exceptionName"));
        for (ExceptionBean crash : CrashReporter.getInstance().getRecentCrashes(10)) {
            assertFalse("patch method failed".equals(crash.getExceptionInfo()));
        }
    }
}
