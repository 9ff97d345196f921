package com.valdanor.basiccomponent.cdn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.basiccomponent.cdn.fetch.CdnFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.report.CdnReport;
import com.valdanor.core.report.ReportRegistry;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.http.error.HttpStatusException;
import com.valdanor.testing.RecordingReports;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A CDN fetch whose domain answers 502 (a downgrade code of the default error-code config) is
 * retried on the domain's configured backup domain.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnClientFallbackTest {
    private static final byte[] BODY = "image-bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private final List<String> hostsAsked = new CopyOnWriteArrayList<>();
    private final List<String> pathsAsked = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            hostsAsked.add(host.substring(0, host.indexOf(':')));
            pathsAsked.add(exchange.getRequestURI().getPath());
            byte[] body = host.startsWith("avatar-b.") ? BODY : new byte[0];
            exchange.sendResponseHeaders(host.startsWith("avatar-b.") ? 200 : 502, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void failedPrimaryDomainFallsBackToBackupDomain() throws Exception {
        assertArrayEquals(BODY, fetch("/a.png"));
        assertEquals(Arrays.asList("avatar.imgcdn.example", "avatar-b.imgcdn.example"), hostsAsked);
    }

    @Test
    public void hostTextInThePathIsKeptOnTheBackupDomain() throws Exception {
        assertArrayEquals(BODY, fetch("/avatar.imgcdn.example/a.png"));
        // Only the host is swapped for the backup domain; the path keeps its text.
        assertEquals("avatar-b.imgcdn.example", hostsAsked.get(hostsAsked.size() - 1));
        assertEquals("/avatar.imgcdn.example/a.png", pathsAsked.get(pathsAsked.size() - 1));
    }

    @Test
    public void multiCdnFinishedReportGivesEachAttemptsDuration() {
        ReportRegistry.register(RecordingReports.class);
        CdnMonitorParams record = new CdnMonitorParams();
        record.setBusinessType("multi");
        record.setMultiCdn(true);
        FetchTask.FetchState attempt = new FetchTask.FetchState();
        attempt.attempt = 1;
        attempt.startTime = 1_700_000_000_000L;
        attempt.endTime = 1_700_000_000_250L;
        record.addRetryType(attempt);

        CdnReport.reportFinishedSync(false, record);

        for (CustomReportParams report : RecordingReports.CUSTOM) {
            if ("multi".equals(report.getTags().get("business"))) {
                assertEquals(Collections.singletonList(250L), report.getLongFields().get("load_1_cost"));
                return;
            }
        }
        fail("no finished report");
    }

    /** Fetches the path from the primary domain through a CdnClient, as the app's image loads do. */
    private byte[] fetch(String path) throws Exception {
        CdnClient client = new CdnClient.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setBusinessType("test")
                .setRequestBuilder(LoopbackFetcher::new)
                .setStrategy(url -> false)
                .build();
        String url = "http://avatar.imgcdn.example:" + server.getAddress().getPort() + path;

        // CDN fetches block, so the app runs them off the main thread.
        Future<byte[]> data = Executors.newSingleThreadExecutor()
                .submit(() -> client.createFetchTask(url, null).fetchByteArray());
        return data.get();
    }

    /**
     * The transport: plain okhttp with every host resolved to the loopback server.
     */
    static class LoopbackFetcher implements CdnFetcher {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .dns(host -> Collections.singletonList(InetAddress.getLoopbackAddress()))
                .build();

        @Override
        public byte[] fetchByteArrayData(String url, CdnRequestOptions options) throws Exception {
            Request.Builder builder = new Request.Builder().url(url);
            if (options != null) {
                for (Map.Entry<String, String> header : options.getCommonHeaders().entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            try (Response response = client.newCall(builder.build()).execute()) {
                if (response.code() >= 400) {
                    throw new HttpStatusException(response.code(), response.message());
                }
                return response.body().bytes();
            }
        }

        @Override
        public Response fetchResponse(String url, CdnRequestOptions options) {
            return null;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void cleanup() {
        }
    }
}
