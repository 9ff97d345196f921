package com.valdanor.pinduoduo.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.config.EventListener;
import com.valdanor.pinduoduo.event.delegate.EventDelegateImpl;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.net.EventRequest;
import com.valdanor.pinduoduo.event.net.EventResponse;
import com.valdanor.pinduoduo.event.net.HttpCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 5: an event built the way the screens build it is batched by its domain reporter and
 * POSTed to the tracking host's /t.gif. The delegate and sender stand for the host app's
 * EventParamsProvider and EventHttpSender (ui and net parts).
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    static final BlockingQueue<EventRequest> sent = new LinkedBlockingQueue<>();

    public static class Params implements EventDelegateImpl {
        @Override
        public Map<String, String> getCommonParamsWithEvent(String domain, Event event) {
            Map<String, String> params = new HashMap<>();
            if (event.isFromNative()) {
                params.put("log_id", UUID.randomUUID().toString());
                params.put("time", String.valueOf(System.currentTimeMillis()));
            }
            return params;
        }

        @Override
        public String getUrlWithEvent(Event event) {
            return "tc.deliver.example/t.gif";
        }

        @Override
        public Map<String, String> getSignatureWithEvent(String domain, String url, String data) {
            return null;
        }

        @Override
        public EventGeneralConfig getGeneralConfig() {
            return null;
        }

        @Override
        public EventDomainConfig getDomainConfig(String url) {
            return null;
        }
    }

    public static class Sender implements HttpCallbacks {
        @Override
        public void sendRequest(EventRequest request, Callback2 callback) {
            sent.add(request);
            callback.onResponse(new EventResponse(200, "{}"));
        }
    }

    @Test
    public void builderFormsQueueBatchAndPostToTrackingHost() throws Exception {
        EventListener listener = new EventListener();
        listener.application = (Application) RuntimeEnvironment.getApplication();
        listener.paramsProviderClass = Params.class;
        listener.httpSenderClass = Sender.class;
        EventRegistry.setListener(listener);

        EventTracker.newBuilder().op("click").append("page_sn", "92946").append("page_el_sn", "5835446").track();
        EventTracker.getInstance().impr().append("page_sn", "10001").report();

        EventRequest request = null;
        // Flushes wait for the reporter's interval on the (paused) Robolectric clock.
        for (int i = 0; i < 100 && request == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            request = sent.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no upload handed to the sender", request);
        assertEquals("https://tc.deliver.example/t.gif", request.getUrl());
        StringBuilder content = new StringBuilder(request.getContent());
        EventRequest second = sent.poll(200, TimeUnit.MILLISECONDS);
        if (second != null) {
            content.append('\n').append(second.getContent());
        }
        String all = content.toString();
        assertTrue(all, all.contains("op=click") && all.contains("page_el_sn=5835446"));
        assertTrue(all, all.contains("op=impr") && all.contains("page_sn=10001"));
    }
}
