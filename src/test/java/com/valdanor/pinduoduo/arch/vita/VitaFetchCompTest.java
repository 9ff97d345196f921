package com.valdanor.pinduoduo.arch.vita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.abtest.AbTestInitializer;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.util.ConcurrentInstallThreadConfig;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.testing.ShownViews;
import com.valdanor.startup.initTask.FoundationSetupInitTask;
import com.valdanor.startup.initTask.UpgradeInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import apiserver.ApiServer;

/**
 * Job 1: fetchLatestComps asks the component host (the API server stand-in), which offers the
 * newer version of its data file, downloads the package and checks it. The package's signature
 * is checked against the key embedded in the app, which the stand-in can't sign for: the check
 * rejects it (before any unzip or md5 check), the fetch ends in failure and nothing is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class VitaFetchCompTest {

    /** The app context, MMKV and the main process's name, as the app's start sets them. */
    private static Application startApp() {
        Application app = RuntimeEnvironment.getApplication();
        NewBaseApplication.context = app;
        NewBaseApplication.application = app;
        MmkvFactory.init(app, app.getPackageName(), true, false, true, new MmkvLibLoader() {
            @Override
            public boolean isInitAllowed() {
                return true;
            }

            @Override
            public void loadLibrary(String libName) {
            }
        });
        app.getApplicationInfo().processName = app.getPackageName();
        app.registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance());
        return app;
    }

    /** Three install threads in the main process, of which two take normal tasks. */
    public static class ThreeInstallThreads implements AbTestProvider {
        @Override
        public IAbTest ab() {
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class[]{IAbTest.class},
                    (proxy, method, args) -> "vita_concurrent_install_thread_config".equals(args[0])
                            ? "{\"" + RuntimeEnvironment.getApplication().getPackageName()
                            + "\": {\"max_thread\": 3, \"low_pri_thread\": 2}}"
                            : (args.length > 1 ? args[1] : null));
        }

        @Override
        public AbOptional optional() {
            return (key, def) -> def;
        }
    }

    /** An extreme install (download priority 8) takes the kept thread while normal ones fill theirs. */
    @Test
    public void extremeInstallTakesTheThreadKeptForIt() throws Exception {
        startApp();
        // A debug build, which installs every component concurrently, started anew: the executor,
        // its pool and its thread config are built on first use.
        AppBuildConfig.debugMode = true;
        AbTestInitializer.setProviderClass(ThreeInstallThreads.class);
        ReflectionHelpers.setStaticField(FsOperationExecutor.class, "instance", null);
        ReflectionHelpers.setStaticField(ConcurrentInstallThreadConfig.class, "initialized", false);
        Object delegate = ReflectionHelpers.getField(ThreadPool.getInstance(), "delegate");
        ((Map<?, ?>) ReflectionHelpers.getField(delegate, "subExecutors")).remove(SubThreadBiz.VitaFsOperation);

        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch extremeRan = new CountDownLatch(1);
        try {
            for (int i = 0; i < 2; i++) {
                FsOperationExecutor.get().submit(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }, 2, false, 100, "com.test.normal" + i);
            }
            FsOperationExecutor.get().submit(extremeRan::countDown, 8, false, 100, "com.test.extreme");
            assertTrue(extremeRan.await(5, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            AppBuildConfig.debugMode = false;
        }
    }

    /**
     * An index offered with a component (its zip on the component host) is downloaded from its
     * URL; the stand-in can't sign it, so the check refuses it.
     */
    @Test
    public void offeredIndexZipIsDownloadedFromItsUrl() throws Exception {
        Application app = startApp();
        ApiServer api = ApiServer.start();
        try {
            new FoundationSetupInitTask().init(app);
            new UpgradeInitTask().init(app);
            RemoteComponentInfo comp = new RemoteComponentInfo();
            comp.uniqueName = "com.test.indexed";
            comp.version = "1.0.1";
            comp.buildNumber = "7";
            api.state().putFile("/volantis3-open/component/index/7/com.test.indexed.zip",
                    "index".getBytes(StandardCharsets.UTF_8), "application/zip");
            AutoDownloadCompHelper.get().updateIndex(OfflineIndexComponentInfo.fromV3RemoteComp(comp));
            ShownViews.waitFor(() -> {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vita.AutoDownloadCompHelper")) {
                    if (item.msg.startsWith("verify failed, compKey=com.test.indexed")) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            ApiServer.stop();
        }
    }

    @Test
    public void fetchedPackageIsDownloadedAndRejectedBySignature() throws Exception {
        Application app = startApp();

        // The QR decoder's 64-bit library, which the stand-in's data file offers in a newer version.
        String compId = "com.valdanor.pinduoduo.v64libpxing_android";
        ApiServer api = ApiServer.start();
        try {
            // The app's start wires the download service the engine downloads with.
            new FoundationSetupInitTask().init(app);
            new UpgradeInitTask().init(app);
            VitaManager manager = VitaManager.get();
            Robolectric.buildActivity(Activity.class).setup();
            final AtomicReference<IFetcherListener.FetchEndInfo> end = new AtomicReference<>();
            manager.fetchLatestComps(Collections.singletonList(compId), new IFetcherListener() {
                @Override
                public void onFetchEnd(FetchEndInfo info) {
                    end.set(info);
                }

                @Override
                public void onFetchEnd(String id, UpdateResult result, String errorMsg) {
                }
            });
            ShownViews.waitFor(() -> end.get() != null);

            synchronized (api.state()) {
                assertTrue(api.state().data.getAsJsonObject("component_versions").has(compId));
            }
            assertEquals(compId, end.get().compId);
            assertEquals(IFetcherListener.UpdateResult.FAIL, end.get().result);
            boolean signRejected = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Vita.VitaDownloaderV2")) {
                signRejected |= item.msg.startsWith("Sign verify Fails for " + compId);
            }
            assertTrue(signRejected);
            assertNull(manager.getComponentDir(compId));
            assertTrue(manager.getComponentVersion(compId) == null
                    || "0.0.0".equals(manager.getComponentVersion(compId)));
        } finally {
            ApiServer.stop();
        }
    }
}
