package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.testing.ReturningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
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

        // Without the native collector the record goes out at once, as a gzipped batch.
        ApmTestHost.Post post = ApmTestHost.awaitPost(p -> p.path.equals("/api/pmm/defined")
                && batch(p).contains("dispatch_list_opened"), 15000);
        assertNotNull("batch posted to the report host", post);
        assertEquals("gzip", post.headers.get("content-encoding"));
        assertTrue(batch(post).contains("90555"));
        assertTrue(batch(post).contains("custom_scene"));
    }

    private static String batch(ApmTestHost.Post post) {
        try {
            return new String(ApmTestHost.gunzip(post.body), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }
}
