/*
 * Collects defended crashes in one place. report logs the message and stack, then stops if
 * ReportInterceptor's blacklist matches. Otherwise it passes the crash to the config service's log
 * and to an error-tracking event. The service is created lazily by reflection from
 * CoreDefensorBridge and cached in a static field, with a no-op fallback when creation fails. The
 * same service supplies switches, the initialised flag and the blacklist JSON.
 */
package com.valdanor.pinduoduo.aop_defensor.report;

import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.ConfigService;
import com.valdanor.pinduoduo.defensor.CoreDefensorBridge;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.util.LinkedHashMap;

public class CrashDefensorHandler {

    private static ConfigService service;
    private static Class<ConfigService> serviceClass;

    static {
        // The static initialiser sets serviceClass before any method runs, so getService never
        // reads it as null.
        initServiceClass();
    }

    /**
     * @param type      异常类型
     * @param message   异常信息
     * @param throwable 异常
     */
    public static void report(int type, String message, Throwable throwable) {
        Logger2.error("Aop.CrashDefensorHandler", message);
        Logger2.error("Aop.CrashDefensorHandler", Log.getStackTraceString(throwable));

        // Errors during interception are logged and swallowed, so a broken blacklist still lets
        // the report through.
        try {
            if (ReportInterceptor.getInstance().isIntercepted(type, message, throwable)) {
                return;
            }
        } catch (Throwable e) {
            Logger2.error("Aop.CrashDefensorHandler", "catch throwable in intercept", e);
        }

        getService().log(type, message, throwable);
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("errorStack", Log.getStackTraceString(throwable));
        hashMap.put("crashType", String.valueOf(type));
        // Module 30191 and error code 57900 decide where the event is filed. The payload carries
        // the full stack string and the numeric type.
        EventTracker.errorTracker().module(30191)
                .errorMsg(message)
                .errorCode(57900)
                .context(NewBaseApplication.getContext())
                .payload(hashMap)
                .track();

        // When the build config is not ready, the throwable is rethrown, wrapped, after the event
        // has been tracked. The caller's fallback value is then never reached.
        if (!AppBuildConfig.isReady()) {
            throw new RuntimeException(throwable);
        }
    }

    public static boolean getSwitch(String key, boolean defGetValue) {
        return getService().getBoolean(key, defGetValue);
    }

    public static boolean isEnabled() {
        return getService().isInitialized();
    }

    /**
     * Only a successful instance is cached. When creation fails, service stays null, so every call
     * tries again, sends a "DummyService" crash and returns a fresh NoopService.
     */
    static ConfigService getService() {
        if (service != null) {
            return service;
        }
        try {
            service = serviceClass.newInstance();
        } catch (Exception ignored) {

        }
        if (service != null) {
            return service;
        }
        CrashReporter.reportCrash("DummyService", null);
        return new NoopService();
    }

    private static void initServiceClass() {
        // The double cast only satisfies generics. If the class cannot be instantiated or cast,
        // getService catches the exception and uses the fallback.
        serviceClass = (Class<ConfigService>) (Class) CoreDefensorBridge.class;
    }

    /**
     * fallback
     */
    private static class NoopService implements ConfigService {

        @Override
        public String getString(String key, String defStr) {
            return defStr;
        }

        @Override
        public void log(int type, String message, Throwable throwable) {

        }

        @Override
        public void registerConfigListener(String key, ConfigChangeListener listener) {

        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return defValue;
        }
    }
}
