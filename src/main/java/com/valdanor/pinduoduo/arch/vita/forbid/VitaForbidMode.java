/*
 * Decides whether a component id is forbidden by looking it up in a set of ids. The set is parsed
 * from a JSON array in the config center and rebuilt on each change notification for that key.
 */
package com.valdanor.pinduoduo.arch.vita.forbid;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;

import java.util.HashSet;
import java.util.Set;

public class VitaForbidMode implements ComponentForbidChecker {
    private static final String CONFIG_KEY = "component.forbid_mode_components";
    private static final String TAG = "Vita.VitaForbidModeImpl";
    /**
     * Volatile, so a reload that swaps in a new set is seen by threads calling isForbidden.
     */
    private volatile Set<String> forbiddenComponents = new HashSet<>();

    public VitaForbidMode() {
        loadConfig();
        VitaContext.getConfigCenter().registerConfigListener(CONFIG_KEY, false, (key, value) ->  loadConfig());
    }

    @Override
    public boolean isForbidden(String componentId) {
        return forbiddenComponents.contains(componentId);
    }

    private void loadConfig()  {
        // A missing key falls back to "[]", an empty JSON array.
        String configData = VitaContext.getConfigCenter().getConfiguration(CONFIG_KEY,"[]");
        Logger2.info(TAG, "forbid mode components config: %s", configData);
        Set<String> data = GsonUtil2.fromJson(configData, new TypeToken<Set<String>>(){}.getType());
        // If parsing yields null, the previous set stays in place.
        if (data != null) {
            forbiddenComponents = data;
            Logger2.info(TAG, "load forbid mode components: %s", data);
        }
    }
}
