package com.valdanor.basiccomponent.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Pending: AbstractLongLinkInterceptor builds its fallback Response without message(), which
// okhttp 3.12 rejects ("message == null"); moves to src/test/java once the net part sets it.
@RunWith(RobolectricTestRunner.class)
public class LongLinkFallbackTest {

    @Test
    public void interceptorFallsBackToTheShortLink() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ping", exchange -> {
            byte[] body = "{\"via\":\"short\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // The host the API calls go to is one the long link is enabled for, as TitanInitTask
            // sets it up; libtitan.so is not there, so the long link never connects.
            TitanNetworkConfig config = new TitanNetworkConfig(new HostNetConfig[]{new HostNetConfig(1, "longlink.example",
                    new String[]{"203.0.113.2"}, new int[]{443, 80}, new String[]{}, new int[]{443, 80}, true, false)},
                    null, new String[]{"127.0.0.1"}, "", 38, null);
            Titan.init(RuntimeEnvironment.getApplication(), config, null, null, ITitanReporter.PLACEHOLDER_REPORTER);

            assertTrue(Titan.hasInit());
            assertFalse(Titan.isConnected());
            assertEquals(Titan.LONGLINK_STATUS_NO_CONNECTED, Titan.getLonglinkStatus());

            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LongLinkInterceptor(CookieJar.NO_COOKIES)).build();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/ping";
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(200, response.code());
                assertEquals("{\"via\":\"short\"}", response.body().string());
            }
        } finally {
            server.stop(0);
        }
    }
}
