package com.valdanor.pinduoduo.arch.vita;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.ab.api.AbOptional;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.abtest.AbTestInitializer;
import com.valdanor.core.abtest.provider.AbTestProvider;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.testing.ShownViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;

/**
 * Job 3: the first get() in the main process applies the boot backup (the app ships no
 * assets/component, so there is nothing to apply and the first attempt succeeds) and, with auto
 * clean on (debug build), starts the component patrol 20 s and the cleaner 30 s after launch.
 */
@RunWith(RobolectricTestRunner.class)
public class VitaLaunchTest {

    /** The launch cost report is on; every other experiment keeps its default. */
    public static class LaunchCostReportOn implements AbTestProvider {
        @Override
        public IAbTest ab() {
            return (IAbTest) Proxy.newProxyInstance(IAbTest.class.getClassLoader(), new Class[]{IAbTest.class},
                    (proxy, method, args) -> "ab_vita_report_sdk_launch_cost_6400".equals(args[0])
                            ? (method.getReturnType() == boolean.class ? (Object) true : "true")
                            : (args.length > 1 ? args[1] : null));
        }

        @Override
        public AbOptional optional() {
            return (key, def) -> def;
        }
    }

    private static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstGetAppliesBootBackupAndSchedulesPatrolAndCleaner() {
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
        // As on a device, where the main process is named after the package.
        app.getApplicationInfo().processName = app.getPackageName();
        AppBuildConfig.debugMode = true;
        AbTestInitializer.setProviderClass(LaunchCostReportOn.class);

        VitaManager manager = VitaManager.get();
        ShownViews.waitFor(() -> logged("Vita.VitaManagerImpl", "Apply backup component success"));
        assertTrue(manager.getBackupCompList().isEmpty());
        assertTrue(!logged("Vita.VitaManagerImpl", "Apply backup component failure"));

        // The component patrol reports the SDK's launch cost 20 s after launch; the cleaner
        // measures the .vita folders first when it starts.
        assertTrue(!logged("Vita.CompPatrolman", "vita launch cost"));
        assertTrue(!logged("Vita.VitaCleaner", "calculate vita dir size"));
        ShownViews.waitFor(() -> logged("Vita.CompPatrolman", "vita launch cost"));
        ShownViews.waitFor(() -> logged("Vita.VitaCleaner", "calculate vita dir size"));
    }
}
