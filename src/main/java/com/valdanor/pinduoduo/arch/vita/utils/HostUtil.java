/*
 * Rewrites download URLs by swapping their host for the one mapped in a config entry that holds a
 * JSON object of old host to new host. The map is loaded when the class initializes and reloaded
 * by a listener registered at the same time. Lookups and reloads share the class lock, so a lookup
 * always sees one whole map.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

public class HostUtil {
    private static final String TAG = "Vita.HostUtil";
    private static final String CONFIG_KEY = "component.download_host_replace";

    /**
     * Replaced wholesale by loadConfig rather than edited in place.
     */
    private static Map<String, String> hostReplaceMap = new HashMap<>();

    static {
        loadConfig();
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY,
                new ConfigChangeListener() {
                    @Override
                    public void onConfigChanged(String key, String oldValue, String newValue) {
                        Logger2.i(TAG, "config change, %s", newValue);
                        loadConfig();
                    }
                });
    }

    /**
     * Returns the URL unchanged when it has no host or the host maps to nothing or to an empty
     * string; with a.com mapped to b.com, a URL on a.com comes back with b.com in its place.
     */
    public static synchronized String replaceHost(String url) {
        String host = VitaUtils.getHost(url);
        if (TextUtils.isEmpty(host)) {
            return url;
        }

        String newHost = SafeCollections.get(hostReplaceMap, host);

        if (TextUtils.isEmpty(newHost)) {
            return url;
        }

        String ret = UrlUtil.replaceHost(url, host, newHost);
        Logger2.i(TAG, "replace host from %s to %s, newURL is %s", host, newHost, ret);

        return ret;
    }

    /**
     * Checks only that the host is a key, without the non-empty value that replaceHost also
     * requires.
     */
    public static synchronized boolean canReplaceHost(String url) {
        String host = VitaUtils.getHost(url);
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        return hostReplaceMap.containsKey(host);
    }

    private static synchronized void loadConfig() {
        String config = ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, "");
        // An empty config or text that does not parse keeps the previous map, so replacements
        // loaded earlier stay in force.
        if (!TextUtils.isEmpty(config)) {
            Map<String, String> map = GsonUtil2.fromJson(config, new TypeToken<Map<String, String>>() {
            }.getType());
            if (map != null) {
                hostReplaceMap = map;
            }
        }
    }
}
