/*
 * Bridges the Meco configuration interface to the host config services. Plain configuration keys
 * are read and watched under a "meco." prefix in ConfigServiceProxy, while the Monika experiment
 * and flow-control queries go to RemoteConfig without a prefix.
 */
package meco.web;

import android.text.TextUtils;

import com.android.meco.base.config.ConfigDelegate;
import com.android.meco.base.config.ConfigUpdateListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.HashMap;
import java.util.Map;

import meco.logger.MLog;

public class MecoConfigDelegate implements ConfigDelegate {

    /**
     * Maps each Meco listener to the adapter registered for it; registering the same listener
     * again replaces the map entry, while the earlier adapter stays registered with the service.
     */
    private Map<ConfigUpdateListener, ConfigChangeListener> listeners = new HashMap<>();

    private static String withPrefix(String key) {
        // For example, key "sdk_config" becomes "meco.sdk_config".
        return "meco." + key;
    }

    @Override
    public String getConfiguration(String key, String def) {
        return ConfigServiceProxy.getInstance().getConfiguration(withPrefix(key), def);
    }

    @Override
    public void registerListener(String key, ConfigUpdateListener listener) {
        if (TextUtils.isEmpty(key) || listener == null) {
            MLog.w("MecoConfigDelegateImpl", "registerListener: args can not be null");
            return;
        }
        ConfigChangeListener l = (group, k, v) -> notifyUpdate(listener, group, k, v);
        listeners.put(listener, l);
        ConfigServiceProxy.getInstance().registerListener(withPrefix(key), l);
    }

    /**
     * The group and key from the change event are dropped; the listener receives only the new
     * value.
     */
    private static void notifyUpdate(final ConfigUpdateListener listener, String group, String key, String value) {
        listener.onUpdate(value);
    }

    @Override
    public boolean isFlowControl(String key, boolean def) {
        // Ignores both key and default and answers true for every key.
        return true;
    }

    @Override
    public String getMonikaExpValue(String key, String def) {
        return RemoteConfig.instance().getExpValue(key, def);
    }

    @Override
    public boolean isMonikaFlowControl(String key, boolean def) {
        return RemoteConfig.instance().isFlowControl(key, def);
    }

    @Override
    public void onError(Throwable e) {
    }
}
