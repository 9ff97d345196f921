package com.valdanor.pinduoduo.event;

import static org.junit.Assert.assertTrue;

import com.melvetor.android.common.stat.EventStat;
import com.melvetor.android.common.stat.EventWrapper;
import com.melvetor.android.common.stat.TrackListenerRegistry;
import com.sun.net.httpserver.HttpsServer;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.testing.ReturningApp;
import com.valdanor.testing.TestHttps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 5: events built the way the screens build them are batched by their domain reporter and
 * posted, with the common params of the app's EventParamsProvider, by its EventHttpSender to the
 * tracking host's /t.gif (EventInitTask registers both in the start). A local server stands for
 * tc.deliver.example (test hosts file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReturningApp.class)
public class EventTrackingTest {

    @Test
    public void builderEventsAreBatchedAndPostedToTheTrackingHost() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpsServer server = TestHttps.start("/net/server.p12", 443, exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
            }
            posts.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        try {
            AppContext.getInstance().getAccountManager().setLoginInfo("tok-5", "u-5");
            List<Map<String, String>> heard = new CopyOnWriteArrayList<>();
            TrackListenerRegistry.registerListener(heard::add);
            // The app's stat tracker hands the dispatched events on to these listeners once it exists.
            com.melvetor.android.common.stat.EventTracker stat = com.melvetor.android.common.stat.EventTracker.getInstance();

            EventTracker.newBuilder().op("click").append("page_sn", "92946").append("page_el_sn", "5835446").track();
            EventTracker.getInstance().impr().append("page_sn", "10001").report();
            // A secure report, as the app's stat tracker sends it: posted, but kept from the local listeners.
            stat.track(EventWrapper.wrap(EventStat.EventOp.CLICK, true), Collections.singletonMap("page_el_sn", "7001"));

            // Flushes wait for the reporter's interval on the (paused) Robolectric clock.
            StringBuilder sent = new StringBuilder();
            for (int i = 0; i < 100 && !(sent.indexOf("page_el_sn=5835446") >= 0 && sent.indexOf("op=impr") >= 0 && sent.indexOf("page_el_sn=7001") >= 0); i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
                Thread.sleep(50);
                sent.setLength(0);
                posts.stream().filter(p -> p.startsWith("tc.deliver.example/t.gif ")).forEach(sent::append);
            }
            String all = sent.toString();
            assertTrue(all, all.contains("op=click") && all.contains("page_el_sn=5835446"));
            assertTrue(all, all.contains("op=impr") && all.contains("page_sn=10001"));
            // The app's common params of a native event.
            assertTrue(all, all.contains("user_id=u-5") && all.contains("biz_app=express") && all.contains("platform=Android"));
            assertTrue(all, all.contains("page_el_sn=7001"));
            String seen = heard.toString();
            assertTrue(seen, seen.contains("page_el_sn=5835446") && !seen.contains("page_el_sn=7001"));
        } finally {
            server.stop(0);
        }
    }
}
