package com.valdanor.basiccomponent.iris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.valdanor.basiccomponent.iris.env.IrisDownloader;
import com.valdanor.basiccomponent.iris.env.IrisHost;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IrisDownloadTest {

    private static DownloadResponse download(String url, File target) throws InterruptedException {
        final AtomicReference<DownloadResponse> result = new AtomicReference<>();
        DownloadRequest request = new DownloadRequest.Builder().setUrl(url).setFileSavePath(target.getAbsolutePath()).build();
        IrisDownloadService.getInstance().newCaller(request).start(new DownloadCallback<DownloadResponse>() {
            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onCompleted(DownloadResponse response) {
                result.set(response);
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(result.get());
        return result.get();
    }

    @Test
    public void downloadsToTheFileAndReportsA404AsFailure() throws Exception {
        final byte[] payload = new byte[20000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pkg.bin");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? payload.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(payload);
                }
            }
        });
        server.start();
        try {
            // Wired as UpgradeInitTask does it.
            ConfigSwitch.init(new TestHost());
            IrisDownloadService.getInstance().setCallerManagerClass(ConfigSwitch.class);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dir = RuntimeEnvironment.getApplication().getFilesDir();

            File target = new File(dir, "upgrade/pkg.bin");
            DownloadResponse ok = download(base + "/pkg.bin", target);
            assertEquals(8, ok.getStatus());
            assertEquals(target.getAbsolutePath(), ok.getFileSavePath());
            assertArrayEquals(payload, Files.readAllBytes(target.toPath()));

            DownloadResponse missing = download(base + "/gone.bin", new File(dir, "upgrade/gone.bin"));
            assertEquals(16, missing.getStatus());
            assertEquals(404, missing.getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    private static class TestHost implements IrisHost {
        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isUrlAllowed(String url) {
            return false;
        }

        @Override
        public boolean isTypeAllowed(String fileType) {
            return false;
        }

        @Override
        public IrisConfigManager.IrisConfig getIrisConfig() {
            return null;
        }

        @Override
        public IrisDownloader getDownloader() {
            return null;
        }

        @Override
        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public boolean isPathAllowed(String path) {
            return true;
        }

        @Override
        public boolean isLogEnabled() {
            return true;
        }
    }
}
