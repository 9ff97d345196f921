package com.valdanor.pinduoduo.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.pinduoduo.common.upload.callback.UploadPolicy;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.interfaces.UploadListener;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.startup.initTask.GalerieUploadInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;
import com.valdanor.testing.TestHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A file upload through GalerieService as GalerieUploadInitTask sets it up: the signature comes
 * from the app's signature request, the API host names the upload endpoint, then the file goes to
 * that endpoint, all the test's own HTTPS server on 127.0.0.1:443.
 */
@RunWith(RobolectricTestRunner.class)
public class GalerieUploadTest {
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        new QuickCallInitTask().init(RuntimeEnvironment.getApplication());
        new GalerieUploadInitTask().init(RuntimeEnvironment.getApplication());
        // The user has accepted the agreement (splash), which opens the privacy gate of DNS.
        KvStore.markNotFirstLaunch(RuntimeEnvironment.getApplication());
        server = TestHttps.start("/net/server.p12", 443, exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            received.put(path, body.toString("UTF-8"));
            received.put(path + "#host", exchange.getRequestHeaders().getFirst("Host"));
            String reply = replies.get(path);
            byte[] out = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private FileUploadRequest request(File file, int[] failure) {
        String host = "take-api.deliver.example";
        return FileUploadRequest.FileUploadRequestBuilder.builder()
                .policy(new UploadPolicy() {
                    @Override
                    public String getSignatureUrl() {
                        return "https://" + host + "/general_auth/get_signature?scene_id=papm";
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return Collections.singletonMap("AccessToken", "token-1");
                    }
                })
                .filePath(file.getAbsolutePath()).bucket("papm").host(host).module("papm")
                .listener(new UploadListener() {
                    @Override
                    public void onSuccess(FileUploadRequest request) {
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, FileUploadRequest request, String cdnFileId) {
                        failure[0] = errorCode;
                    }

                    @Override
                    public void onProgress(long progress, long total, FileUploadRequest request) {
                    }
                })
                .build();
    }

    @Test
    public void signsThenUploadsFileAndReturnsItsUrl() throws Exception {
        replies.put("/general_auth/get_signature", "{\"success\":true,\"result\":{\"signature\":\"sig-42\"}}");
        replies.put("/api/galerie/endpoint", "{\"endpoint\":\"take-api-b.deliver.example\",\"endpoints\":[]}");
        replies.put("/v2/general_file", "{\"url\":\"https://file.deliver.example/papm/report.txt\"}");
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "heap report".getBytes(StandardCharsets.UTF_8));
        int[] failure = {-1};

        String url = GalerieService.getInstance().syncUpload(request(file, failure));

        assertEquals("https://file.deliver.example/papm/report.txt", url);
        assertEquals(-1, failure[0]);
        assertTrue(received.get("/general_auth/get_signature").contains("\"bucket_tag\":\"papm\""));
        assertTrue(received.get("/api/galerie/endpoint").contains("\"bucket_tag\":\"papm\""));
        assertEquals("take-api-b.deliver.example", received.get("/v2/general_file#host"));
        String form = received.get("/v2/general_file");
        assertTrue(form, form.matches("(?s).*name=\"sign\"\r\n.*\r\n\r\nsig-42\r\n.*"));
        assertTrue(form, form.contains("filename=\"" + file.getName() + "\""));
        assertTrue(form, form.contains("heap report"));
    }

    @Test
    public void signatureWithoutValueFailsBeforeUpload() throws Exception {
        replies.put("/general_auth/get_signature", "{\"success\":false,\"error_code\":50000}");
        File file = File.createTempFile("report", ".txt");
        Files.write(file.toPath(), "heap report".getBytes(StandardCharsets.UTF_8));
        int[] failure = {-1};

        assertNull(GalerieService.getInstance().syncUpload(request(file, failure)));

        assertEquals(4, failure[0]);
        assertNull(received.get("/api/galerie/endpoint"));
        assertNull(received.get("/v2/general_file"));
    }
}
