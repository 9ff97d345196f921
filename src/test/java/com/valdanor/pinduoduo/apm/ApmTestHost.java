package com.valdanor.pinduoduo.apm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.apm.caton.CatonPlugin;
import com.valdanor.testing.Courier;
import com.valdanor.testing.ReturningApp;

import org.json.JSONObject;

import java.util.function.Predicate;

import apiserver.ApiServer;

/**
 * The app's start for the APM tests (their Application is ReturningApp): the API server stand-in
 * with the courier signed in and, as an operator would, the upload switches turned on in its A/B
 * state; the courier opens the app. The stand-in's report hosts keep the reports decoded
 * (apm_reports, pmm_reports).
 */
final class ApmTestHost {
    private static ApiServer api;

    /** Once a test: Robolectric gives each test an Application of its own, started anew. */
    static synchronized void start() throws Exception {
        api = Courier.signIn();
        api.state().setExperiment("ab_caton_upload_1420", "true");
        api.state().setExperiment("ab_leak_upload_1420", "true");
        api.state().setExperiment("ab_start_looper_monitor", "{\"enabled\":true}");
        api.state().setAbFlag("ab_enable_downgrade_so_load_failed_5840", true);
        ReturningApp.open();
        // The splash flow fetched the switches; the crash reporter's init finishes in the
        // background by starting the lag plugin.
        for (int i = 0; i < 300 && (!AbTestManager.getBoolean("ab_caton_upload_1420", false)
                || !AbTestManager.isEnabled("ab_enable_downgrade_so_load_failed_5840", false)
                || CatonPlugin.getInstance().getTaskQueue() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The first report kept under the key (apm_reports, pmm_reports) so far or within the timeout that matches. */
    static JsonObject awaitReport(String key, Predicate<JsonObject> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (api.state()) {
                for (JsonElement report : api.state().array(key)) {
                    if (match.test(report.getAsJsonObject())) {
                        return report.getAsJsonObject();
                    }
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The first APM report that matches, as the stand-in decoded it from the Base64 of its gzipped JSON. */
    static JSONObject awaitApmReport(Predicate<JSONObject> match, long timeoutMs) throws Exception {
        JsonObject report = awaitReport("apm_reports", json -> {
            try {
                return match.test(new JSONObject(json.toString()));
            } catch (Exception e) {
                return false;
            }
        }, timeoutMs);
        return report == null ? null : new JSONObject(report.toString());
    }
}
