package meco.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmLogger;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.NoOpRemoteConfig;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.startup.core.ConfigurationImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Crash self-protection: with the auto-downgrade experiment on, two crashes inside the kernel's
 * WebView make the next launch choose the system WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class MecoAutoDowngradeTest {

    /** The experiment as the experiment server hands it out. */
    static class ExperimentOn extends NoOpRemoteConfig {
        @Override
        public String getExpValue(String key, String defaultValue) {
            return "ab_meco_enable_auto_downgrade".equals(key) ? "true" : defaultValue;
        }
    }

    @After
    public void dropExperiment() throws Exception {
        setStatic(RemoteConfig.class, "instance", null);
    }

    @Test
    public void twoKernelCrashesDisableMeco() throws Exception {
        Application app = startCrashMonitor();
        setStatic(RemoteConfig.class, "instance", new ExperimentOn());

        for (int i = 0; i < 2; i++) {
            Thread renderer = new Thread(() -> new meco.webkit.WebView(app), "meco-page-" + i);
            renderer.start();
            renderer.join(15000);
        }
        assertTrue(CrashReporter.getInstance().getRecentCrashes(10).size() >= 2);

        // The next launch builds the downgrade managers anew.
        ((Map<?, ?>) getStatic(AutoDowngradeManager.class, "instances")).clear();
        assertFalse(new MecoApiProvider().getEnableMeco());
        assertTrue(AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO).isDowngraded());
        assertEquals(false, AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO_DELETE).isDowngraded());
    }

    /** The experiment with a safe-mode config that counts kernel crashes at most a second apart. */
    static class IntervalConfig extends ExperimentOn {
        @Override
        public String get(String key, String defaultValue) {
            return "uno.safe_mode_config".equals(key)
                    ? "{\"meco\": {\"crashCount\": 2, \"intervalTimeInSeconds\": 1, \"stacks\": "
                    + "[\"jniLibs/libwebviewchromiummeco.so\", \"meco.webkit\"]}}"
                    : defaultValue;
        }
    }

    @Test
    public void kernelCrashesWithinIntervalDisableMeco() throws Exception {
        Application app = startCrashMonitor();
        setStatic(RemoteConfig.class, "instance", new IntervalConfig());
        ConfigServiceProxy.getInstance().setDelegateClass(ConfigurationImpl.class);
        try {
            // One crash, then two in a row more than the interval later.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(i == 2 ? 0 : 1500);
                Thread renderer = new Thread(() -> new meco.webkit.WebView(app), "meco-page-" + i);
                renderer.start();
                renderer.join(15000);
            }

            ((Map<?, ?>) getStatic(AutoDowngradeManager.class, "instances")).clear();
            assertTrue(AutoDowngradeManager.getInstance(AutoDowngradeManager.DowngradeComponent.MECO).isDowngraded());
        } finally {
            ConfigServiceProxy.getInstance().setDelegateClass(null);
        }
    }

    /** MMKV and the crash monitor, as the app's APM start installs them. */
    private static Application startCrashMonitor() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        MmkvFactory.init(app, app.getPackageName(), true, false, true, new MmkvLibLoader() {
            @Override
            public void loadLibrary(String libName) {
            }

            @Override
            public boolean isInitAllowed() {
                return true;
            }
        });
        ApmContext.getInstance().init(app, new ApmEnvironment() {
            @Override
            public ApmLogger getLogger() {
                return (ApmLogger) Proxy.newProxyInstance(ApmLogger.class.getClassLoader(),
                        new Class[]{ApmLogger.class}, (proxy, method, args) -> null);
            }

            @Override
            public String getAppName() {
                return "deliver";
            }

            @Override
            public String getAppId() {
                return "1.0.0";
            }

            @Override
            public String getBuildId() {
                return "1";
            }
        });
        CrashReporter.getInstance().setCallback(new CrashPluginCallback() {
        });
        return app;
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
