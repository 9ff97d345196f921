/*
 * Provides the process-wide entry point that hands out application, device, resource and
 * environment helpers built during initialization. The three init overloads all end in the
 * InitProvider variant, which wires suppliers wrapped by Functions.cache: device tools and the
 * resource supplier reach AppTools through the same AppTools supplier. AppTools is built by
 * reflection from the class registered with setAppToolsImplClz when that supplier runs. If no
 * class is registered at that moment, the AppTools result is null. Only the first init call builds
 * the singleton; later calls return it and ignore their arguments.
 */
package com.valdanor.pinduoduo.arch.foundation;

import android.app.Application;
import android.util.Log;

import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.internal.DefaultResourceSupplier;
import com.valdanor.pinduoduo.arch.foundation.internal.DeviceToolsImpl;
import com.valdanor.pinduoduo.arch.foundation.internal.EnvironmentImpl;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.lang.reflect.Constructor;

public class Foundation {
    private static final String TAG = "Pdd.Foundation";

    /**
     * Set by the first init that passes its null checks and never cleared; isInited and instance()
     * read it without taking the class lock.
     */
    private static Foundation instance;
    /**
     * Checked first by newAppToolsImplInstance; when it is non-null, it is returned instead of
     * building a new AppTools.
     */
    private static volatile AppTools appToolsInstance;
    /**
     * Implementation class that is instantiated reflectively; while it is null,
     * newAppToolsImplInstance logs an error and returns null.
     */
    private static Class<? extends AppTools> appToolsImplClz;

    /**
     * Calls the registered class's (InitCallback, Application, InitProvider) constructor, which
     * may be non-public because accessibility is forced. Returns null when no class is registered
     * or when lookup or construction throws. The exception is only logged and is not passed to
     * initCallback.
     */
    public static AppTools newAppToolsImplInstance(Foundation.InitCallback initCallback, Application application, InitProvider initProvider) {
        AppTools appTools = appToolsInstance;
        if (appTools != null) {
            return appTools;
        }
        if (appToolsImplClz == null) {
            Log.e(TAG, "app tools impl clz is null");
            return null;
        }
        try {
            // The implementation must declare exactly this parameter list; AppToolsImpl does.
            Constructor<? extends AppTools> constructor = appToolsImplClz.getDeclaredConstructor(Foundation.InitCallback.class, Application.class, InitProvider.class);
            constructor.setAccessible(true);
            appTools = constructor.newInstance(initCallback, application, initProvider);
        } catch (Exception e) {
            Log.e(TAG, "app tools init error: " + e);
        }
        return appTools;
    }

    public static synchronized void setAppToolsImplClz(Class<? extends AppTools> clz) {
        appToolsImplClz = clz;
    }

    private final Application application;
    private final Supplier<AppTools> appToolsSupplier;
    private final Supplier<DeviceTools> deviceToolsSupplier;
    private final ResourceSupplier resources;
    private final Environment environmentImpl;

    private static void logCallbackException(String msg, Exception e) {
        Log.w("InitCallback", msg, e);
    }

    /**
     * Uses a callback that logs init exceptions at warning level under the "InitCallback" tag.
     */
    public static synchronized Foundation init(Application application, final Supplier<String> pddIdSupplier) {
        return init((msg, e) -> logCallbackException(msg, e), application, pddIdSupplier);
    }

    /**
     * Adapts a plain id supplier into an InitProvider whose other values keep their defaults. As a
     * result, the app id falls back to the package name, and the version name and code are read
     * from PackageInfo.
     */
    public static synchronized Foundation init(final InitCallback initCallback, Application application, final Supplier<String> pddIdSupplier) {
        return init(initCallback, application, new InitProvider() {
            @Override
            public String pddId() {
                return pddIdSupplier.get();
            }
        });
    }

    public static synchronized Foundation init(final InitCallback initCallback, final Application application, final InitProvider initProvider) {
        // Both checks run on every call, even when an instance already exists and the arguments go
        // unused.
        Objects.requireNonNull(initCallback);
        Objects.requireNonNull(initProvider);
        if (instance == null) {
            final Supplier<AppTools> appToolsSupplier = Functions.cache(
                    new Supplier<AppTools>() {
                        @Override
                        public AppTools get() {
                            // The application is null-checked only here, when the AppTools
                            // supplier runs, not when init itself runs.
                            return newAppToolsImplInstance(initCallback, Objects.requireNonNull(application), initProvider);
                        }
                    });
            final EnvironmentImpl environmentImpl = new EnvironmentImpl(application);
            // Device tools read AppTools through the same supplier that appTools() uses.
            final Supplier<DeviceTools> deviceToolsSupplier = Functions.cache(() -> new DeviceToolsImpl(appToolsSupplier, initProvider));
            final DefaultResourceSupplier resources = new DefaultResourceSupplier(deviceToolsSupplier, appToolsSupplier, environmentImpl);
            instance = new Foundation(
                    application,
                    appToolsSupplier,
                    deviceToolsSupplier,
                    resources,
                    environmentImpl);
        }
        return instance;
    }

    public static boolean isInited() {
        return instance != null;
    }

    /**
     * Throws IllegalStateException until init has completed; call isInited() first to test without
     * throwing.
     */
    public static Foundation instance() {
        Foundation res = instance;
        if (res == null) {
            throw new IllegalStateException("Need init first.");
        }
        return res;
    }

    private Foundation(Application application,
                       Supplier<AppTools> appToolsSupplier,
                       Supplier<DeviceTools> deviceToolsSupplier,
                       ResourceSupplier resources,
                       Environment environmentImpl) {
        this.application = application;
        this.appToolsSupplier = appToolsSupplier;
        this.deviceToolsSupplier = deviceToolsSupplier;
        this.resources = resources;
        this.environmentImpl = environmentImpl;
    }

    public Application app() {
        return application;
    }

    /**
     * Each call goes through the supplier built in init; the value can be null when reflective
     * construction failed.
     */
    public AppTools appTools() {
        return appToolsSupplier.get();
    }

    public DeviceTools deviceTools() {
        return deviceToolsSupplier.get();
    }

    public ResourceSupplier resourceSupplier() {
        return resources;
    }

    public Environment environment() {
        return environmentImpl;
    }

    /**
     * Receives non-fatal failures met while gathering app information, such as AppToolsImpl's
     * signing-block read error.
     */
    public interface InitCallback {
        void onException(String message, Exception e);
    }

    /**
     * Supplies identity and version values, and only pddId must be implemented. A null appId makes
     * DeviceToolsImpl use the package name. A null versionName or a negative versionCode makes
     * AppToolsImpl read the value from PackageInfo.
     */
    public static abstract class InitProvider {
        public abstract String pddId();
        public String appId() {
            return null;
        }
        public String versionName() {
            return null;
        }
        public int versionCode() {
            return -1;
        }
    }
}
