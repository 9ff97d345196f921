/*
 * Resolves string resource ids by looking up the resource's entry name as a key in a JSON object
 * from the config service, then falling back to the app's bundled Resources. The parsed JSON is
 * cached in componentConfig and reloaded when onConfigChanged receives its key. Lookup failures
 * are logged and tracked as events and yield an empty string, except in debug builds, where
 * resource errors and malformed JSON are thrown.
 */
package com.valdanor.pinduoduo.util;

import android.app.PddActivityThread;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.EventTracker;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class StringResolver implements StringProvider, ConfigChangeListener {
    private Context context;
    private static final String TAG = "Pdd.ImString";
    private static final String KEY_COMPONENT = "base.component_string";
    private static final String KEY_DYNAMIC = "base.dynamic_string";
    private JSONObject componentConfig = null;
    private JSONObject dynamicConfig = null;

    @Override // com.valdanor.pinduoduo.util.StringProvider
    public String getString(int resId, Object... args) {
        String value = getString(resId);
        try {
            // If the text is not a valid format for args, for example "%d left" with a String
            // argument, the unformatted text is returned instead of failing.
            return String.format(value, args);
        } catch (Exception e) {
            Logger.i(TAG, e);
            return value;
        }
    }

    // A configured string takes precedence; the bundled resource is the fallback.
    @Override // com.valdanor.pinduoduo.util.StringProvider
    public String getString(int resId) {
        String value = StringFacade.isEnabled() ? getStringFromConfig(resId) : null;
        // An empty config value, including a missing key, counts as absent, so config can replace
        // a string but never blank it out.
        return TextUtils.isEmpty(value) ? getStringFromResources(resId) : value;
    }

    private String getStringFromResources(int resId) {
        Resources resources = getResources();
        if (resources != null) {
            try {
                return resources.getString(resId);
            } catch (NullPointerException e) {
                reportError(e, resId, "Resources.getString " + resId + " return null", 1000);
                // Both failures return an empty string after reporting, with codes 1000 and 1001
                // telling them apart; in debug builds reportError rethrows instead.
                return "";
            } catch (Resources.NotFoundException e) {
                reportError(e, resId, "Resources.getString " + resId + " throw Resources.NotFoundException", 1001);
                return "";
            }
        }
        return "";
    }

    private String getStringFromConfig(int resId) {
        String key;
        Resources resources = getResources();
        if (resources == null) {
            return "";
        }
        try {
            // The config key is the resource's entry name, so an id named app_title is looked up
            // under "app_title".
            key = resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            Logger.i(TAG, e);
            return "";
        }
        JSONObject config = getComponentConfig();
        // optString yields an empty string when the key is absent, which getString treats as no
        // override.
        return config.optString(key);
    }

    private Context getContext() {
        if (this.context != null) {
            return this.context;
        }
        return PddActivityThread.getApplication();
    }

    private Resources getResources() {
        Context context = getContext();
        Resources resources = null;
        if (context != null) {
            resources = context.getResources();
        }
        if (resources == null) {
            String causeMsg = context == null ? "context is null" : "getResources return null";
            Logger.e(TAG, causeMsg);
            // The event's context is the field, which may be null here; a null Resources is still
            // returned, and each caller checks for it.
            EventTracker.newEvent().module(30001).error(1001).message(causeMsg).context(this.context).track();
            return resources;
        }
        return resources;
    }

    private void reportError(RuntimeException e, int resId, String causeMsg, int errorCode) {
        if (AppBuildConfig.debugMode) {
            // Debug builds rethrow the original exception so a bad resource id fails loudly;
            // release builds log it and track it with the id in the payload.
            throw e;
        }
        Logger.i(TAG, e);
        Map<String, String> report = new HashMap<>();
        SafeCollections.put(report, "res_id", Integer.toString(resId));
        EventTracker.newEvent().module(30001).error(errorCode).message(causeMsg).payload(report).context(getContext()).track();
    }

    @Override // com.valdanor.core.config.ConfigChangeListener
    public void onConfigChanged(String key, String oldValue, String newValue) {
        Logger.i(TAG, "onConfigChanged key: " + key);
        // componentConfig is reloaded from the service rather than parsed from newValue; a null
        // load leaves it null so the next lookup retries.
        if (SafeCollections.equal(KEY_COMPONENT, key)) {
            this.componentConfig = loadConfig(key);
        } else if (SafeCollections.equal(KEY_DYNAMIC, key)) {
            this.dynamicConfig = loadConfig(key);
        }
    }

    private JSONObject getComponentConfig() {
        JSONObject config = this.componentConfig;
        if (config == null) {
            config = loadConfig(KEY_COMPONENT);
        }
        // Caching an empty object when nothing loads means later lookups skip the config service
        // until onConfigChanged replaces the cache.
        if (config == null) {
            config = new JSONObject();
        }
        this.componentConfig = config;
        return config;
    }

    private JSONObject loadConfig(String key) {
        JSONObject ret = null;
        String msg = ConfigServiceProxy.getInstance().getConfiguration(key, null);
        if (!TextUtils.isEmpty(msg)) {
            try {
                ret = new JSONObject(msg);
            } catch (JSONException e) {
                // Malformed JSON is ignored in release builds, leaving null, and thrown as
                // IllegalArgumentException in debug builds.
                if (AppBuildConfig.debugMode) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return ret;
    }
}
