/*
 * Answers ConfigMatcher checks from a remote configuration that maps component unique names to
 * CompVersionControl rules. The constructor loads that configuration once and registers a listener
 * that reloads it on every change, replacing the whole map. matchesPair supplies the running app
 * version and delegates to matchesTriple, which reports rejections to the error tracker.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.module.ConfigMatcher;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class VersionControlImpl implements ConfigMatcher {
    private static final String TAG = "Vita.VersionControlImpl";
    private static final String VERSION_CONTROL_KEY = "component.version_control";

    private IConfigCenter configCenter;
    private Map<String, CompVersionControl> compVersionMap = new HashMap<>();
    private ErrorTracker monitor;

    public VersionControlImpl(IConfigCenter configCenter, ErrorTracker monitor) {
        // With a null config center the object stays unconfigured: the map remains empty and every
        // match returns true.
        if (configCenter == null) {
            return;
        }
        this.configCenter = configCenter;
        this.monitor = monitor;
        loadConfig();
        this.configCenter.registerConfigListener(VERSION_CONTROL_KEY, false, (key, value) -> loadConfig());
    }

    @Override
    public boolean matchesPair(String uniqueName, String compVersion) {
        return matchesTriple(uniqueName, compVersion, AppBuildConfig.getAppVersion());
    }

    @Override
    public boolean matchesTriple(String uniqueName, String compVersion, String appVersion) {
        // Components missing from the map are accepted; a rejection is also sent to the error
        // tracker with code 33 before false is returned.
        CompVersionControl compVersionControl = SafeCollections.get(compVersionMap, uniqueName);
        if (compVersionControl != null) {
            boolean isCompatible = compVersionControl.isCompatible(compVersion, appVersion);
            if (!isCompatible) {
                monitor.track(uniqueName, 33);
            }
            return isCompatible;
        }
        // default true
        return true;
    }

    private void loadConfig() {
        if (configCenter == null) {
            return;
        }
        String configStr = configCenter.getConfiguration(VERSION_CONTROL_KEY, "{}");
        Logger2.i(TAG, "version control config: %s", configStr);
        // The default {} yields an empty map; a null result keeps the previously loaded map
        // instead of clearing it.
        Map<String, CompVersionControl> result = JSONFormatUtils.fromJsonWithType(configStr, new TypeToken<Map<String, CompVersionControl>>() {
        });
        if (result != null) {
            compVersionMap = result;
            Logger2.i(TAG, "load version control: %s", result);
        }
    }
}
