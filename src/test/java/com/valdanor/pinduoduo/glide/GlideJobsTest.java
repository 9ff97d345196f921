package com.valdanor.pinduoduo.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.diskcache.DiskCacheConfig;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.target.Target;
import com.sun.net.httpserver.HttpServer;
import com.valdanor.pinduoduo.glide.business.ImplRegistry;
import com.valdanor.pinduoduo.glide.cdn.CdnModelLoader;
import com.valdanor.pinduoduo.glide.config.provider.DefaultConfigProvider;
import com.valdanor.pinduoduo.glide.image.PddGlideModule;
import com.valdanor.pinduoduo.glide.monitor.MonitorSnapshot;
import com.valdanor.pinduoduo.glide.monitor.NoopImageReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 1-4 and 6 of the glide part, against an image server on 127.0.0.1. The hosts file
 * (src/test/resources/net/hosts) maps img.mediahub.example and t00img.shopfront.example to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideJobsTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            boolean missing = exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        Glide.get(app).clearMemory();
    }

    private String url(String path) {
        return url("img.mediahub.example", path);
    }

    private String url(String host, String path) {
        return "http://" + host + ":" + server.getAddress().getPort() + path;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A view with a fixed size, so Glide need not wait for a layout pass. */
    private ImageView sizedView() {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 30));
        return view;
    }

    private static boolean showsBitmap(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable || d instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
    }

    /** Job 6: the manifest declares PddGlideModule; its setup sets the registry and the CDN loader. */
    @Test
    public void moduleFromManifestInstallsSetupWhenGlideStarts() throws Exception {
        boolean declared = false;
        for (GlideModule module : new ManifestParser(app).parse()) {
            declared |= module instanceof PddGlideModule;
        }
        assertTrue(declared);
        Glide.get(app);
        assertSame(DefaultConfigProvider.class, ImplRegistry.configClass);
        assertSame(NoopImageReport.class, ImplRegistry.monitorClass);
        assertTrue(Glide.buildStreamModelLoader(GlideUrl.class, app) instanceof CdnModelLoader);
    }

    /** Job 1: the facade loads the CDN-rewritten URL from the server into the view. */
    @Test
    public void facadeLoadsRewrittenUrlIntoView() throws Exception {
        ImageView view = sizedView();
        // A trusted CDN host (GlideConfigManager.isTrustedHost), so the query rules apply.
        String loaded = GlideUtils.with(app).load(url("t00img.shopfront.example", "/pic/a.png"))
                .width(200).quality(70).isWebp(true).into(view);
        waitFor(() -> showsBitmap(view));

        assertTrue(showsBitmap(view));
        assertTrue(loaded, loaded.contains("imageMogr2") && loaded.contains("/quality/") && loaded.contains("/thumbnail/"));
        assertTrue(requests.toString(), requests.get(0).startsWith("/pic/a.png?imageMogr2"));
    }

    /** Job 1: the hd bucket is chosen by the width's share of the screen: 50 px of 320 is small. */
    @Test
    public void hdBucketFollowsTheScreenWidth() {
        assertEquals(320, app.getResources().getDisplayMetrics().widthPixels);
        assertEquals(240, GlideUtils.getWidthAndQuality(50)[0]);
    }

    /** Job 2: a failing URL reaches the monitor's failure method and keeps the placeholder. */
    @Test
    public void failingUrlCallsMonitorAndKeepsPlaceholder() throws Exception {
        ImageView view = sizedView();
        ColorDrawable placeholder = new ColorDrawable(Color.GRAY);
        AtomicReference<Exception> failure = new AtomicReference<>();
        GlideUtils.with(app).load(url("/pic/missing.png")).placeholder(placeholder)
                .loadMonitorListener(new GlideUtils.LoadMonitor() {
                    @Override
                    public void onLoadSucceeded(MonitorSnapshot s, Object resource, Object model, Target target,
                                                boolean fromMemory, boolean first) {
                    }

                    @Override
                    public void onLoadFailed(MonitorSnapshot s, Exception e, Object model, Target target, boolean first) {
                        failure.set(e != null ? e : new Exception("failed"));
                    }
                }).into(view);
        waitFor(() -> failure.get() != null);

        assertNotNull(failure.get());
        assertSame(placeholder, view.getDrawable());
    }

    /** Job 3: the direct call the screens make (e.g. SplashActivity) loads the image. */
    @Test
    public void directGlideCallLoadsImage() throws Exception {
        ImageView view = sizedView();
        Glide.with(app).load(url("/pic/direct.png"))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(view);
        waitFor(() -> showsBitmap(view));
        assertTrue(showsBitmap(view));
    }

    /** Job 4: an image shown twice has one memory-cache entry, not one per load. */
    @Test
    public void imageShownTwiceHasOneMemoryCacheEntry() throws Exception {
        for (int i = 0; i < 2; i++) {
            ImageView view = sizedView();
            GlideUtils.with(app).load(url("/pic/again.png")).into(view);
            waitFor(() -> showsBitmap(view));
        }
        assertEquals(1, GlideUtils.getMemoryCacheInfoList(app, url("/pic/again.png")).size());
    }

    /** Job 4: after a load the caches say yes; clearing empties them. */
    @Test
    public void cacheHelpersSeeAndClearTheLoadedImage() throws Exception {
        ImageView view = sizedView();
        String loaded = GlideUtils.with(app).load(url("/pic/cached.png")).diskCacheStrategy(DiskCacheStrategy.ALL).into(view);
        waitFor(() -> showsBitmap(view) && GlideUtils.isExistsLocalImageCache(app, loaded));

        assertTrue(GlideUtils.isInMemoryCache(app, loaded).isInMemoryCache());
        assertTrue(GlideUtils.isExistsLocalImageCache(app, loaded));

        Glide.clear(view);
        GlideUtils.clearMemory(app);
        GlideUtils.clearDiskCache(app, DiskCacheConfig.getDefault(), true);
        waitFor(() -> !GlideUtils.isExistsLocalImageCache(app, loaded));
        assertFalse(GlideUtils.isInMemoryCache(app, loaded).isInMemoryCache());
        assertFalse(GlideUtils.isExistsLocalImageCache(app, loaded));
        assertNull(GlideUtils.getResourceFromSourceCache(app, loaded));
    }
}
