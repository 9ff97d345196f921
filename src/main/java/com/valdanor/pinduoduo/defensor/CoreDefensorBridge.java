/*
 * Connects the defensor library's ConfigService interface to the app's crash reporter, its startup
 * A/B helper and its remote configuration service. It reports itself initialized only after
 * privacy consent has passed.
 */
package com.valdanor.pinduoduo.defensor;

import com.valdanor.pinduoduo.aop_defensor.ConfigService;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.privacy.PrivacyHelper;
import com.valdanor.pinduoduo.startup.StartupAbHelper;
import com.valdanor.core.config.ConfigServiceProxy;

public class CoreDefensorBridge implements ConfigService {

    @Override
    public void log(int priority, String tag, Throwable e) {
        CrashReporter.getInstance().report(e);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return StartupAbHelper.getAb(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return com.valdanor.core.config.ConfigServiceProxy.getInstance().getConfiguration(key, defValue);
    }

    /**
     * The old value is dropped, so listeners receive only the key and the new value.
     */
    private static void notifyConfigChange(final ConfigChangeListener listener, String key, String oldValue, String newValue) {
        listener.onConfigStatChange(key, newValue);
    }

    @Override
    public void registerConfigListener(String group, final ConfigChangeListener listener) {
        // Each registration wraps the listener in a new lambda registered for the given group.
        ConfigServiceProxy.getInstance().registerListener(group, (key, oldValue, newValue) -> notifyConfigChange(listener, key, oldValue, newValue));
    }

    @Override
    public boolean isInitialized() {
        return PrivacyHelper.isPrivacyPassed();
    }
}
