package com.valdanor.pinduoduo.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.startup.initTask.report.ReportInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PmmReportTest {

    @Test
    public void customReportIsBatchedAndPostedToReportHost() throws Exception {
        ApmTestHost.start(RuntimeEnvironment.getApplication());
        new ReportInitializer().init(RuntimeEnvironment.getApplication());

        Map<String, String> tags = new HashMap<>();
        tags.put("scene", "dispatch_list_opened");
        EventTracker.getInstance().report(new CustomReportParams.Builder().setId(90555).setTags(tags).build());

        // Without the native collector the record goes out at once, as a gzipped batch.
        ApmTestHost.Post post = ApmTestHost.awaitPost(p -> p.path.equals("/api/pmm/defined"), 15000);
        assertNotNull("batch posted to the report host", post);
        assertEquals("gzip", post.headers.get("content-encoding"));
        String batch = new String(ApmTestHost.gunzip(post.body), StandardCharsets.ISO_8859_1);
        assertTrue(batch.contains("90555"));
        assertTrue(batch.contains("custom_scene"));
        assertTrue(batch.contains("dispatch_list_opened"));
    }
}
