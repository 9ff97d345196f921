package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class PmmReportTest {

    @Test
    public void customReportIsBatchedAndPostedToReportHost() throws Exception {
        ApmTestHost.start();

        Map<String, String> tags = new HashMap<>();
        tags.put("scene", "dispatch_list_opened");
        EventTracker.getInstance().report(new CustomReportParams.Builder().setId(90555).setTags(tags).build());

        // Without the native collector the record goes out at once, as a gzipped protobuf batch,
        // which the stand-in's report host decodes.
        JsonObject kept = ApmTestHost.awaitReport("pmm_reports", report -> "/api/pmm/defined".equals(
                report.get("path").getAsString()) && record(report) != null, 15000);
        assertNotNull("batch posted to the report host", kept);
        JsonObject record = record(kept);
        assertEquals(400, record.get("code").getAsInt());
        assertEquals("dispatch_list_opened", record.getAsJsonObject("tags").get("custom_scene").getAsString());
    }

    /** The batch's record of custom report 90555, or null. */
    private static JsonObject record(JsonObject kept) {
        JsonObject report = kept.getAsJsonObject("report");
        for (JsonElement data : report.has("data") ? report.getAsJsonArray("data") : new JsonArray()) {
            if (new JsonPrimitive("90555").equals(data.getAsJsonObject().get("id"))) {
                return data.getAsJsonObject();
            }
        }
        return null;
    }
}
