/*
 * Decides whether an API URL should wait for the long link. It checks an AB flag and then matches
 * the URL's path against a configured list of API patterns. The singleton is created lazily, and
 * its constructor reads both values and registers listeners that refresh them when the AB test or
 * config changes. The flag and the list are static, so every caller sees the latest update.
 */
package com.valdanor.basiccomponent.titan.api;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class WaitLongLinkApiManager {
    private static final String TAG = "WaitLongLinkApiManager";
    private static volatile WaitLongLinkApiManager instance;
    private static List<String> waitLongLinkApis = new ArrayList<>();
    private static boolean enableWaitLongLinkApi = false;
    private static final String AB_ENABLE_KEY = "ab_enable_api_wait_longLink_60800";
    private static final String CONFIG_KEY = "titan.api_wait_longlink_config";


    /**
     * Returns true only when the flag is on, the URL is non-empty, and its path matches an entry
     * in waitLongLinkApis according to UrlUtils.isApiMatch.
     */
    public boolean enableWaitLongLink(String api) {
        if (enableWaitLongLinkApi && !TextUtils.isEmpty(api) && UrlUtils.isApiMatch(UrlUtils.getPathFromUrl(api), waitLongLinkApis)) {
            return true;
        }
        return false;
    }


    /**
     * Reads the AB flag and the config once at creation, then keeps both current through change
     * listeners. The config listener ignores any key other than CONFIG_KEY.
     */
    private WaitLongLinkApiManager() {
        enableWaitLongLinkApi = AbTestManager.getAbTest().isFlowControl(AB_ENABLE_KEY,
                false);
        Logger.i(TAG, "init enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
        AbTestManager.getAbTest().addAbChangeListener(new AbChangeListener() {
            @Override
            public void onABChanged() {
                enableWaitLongLinkApi = AbTestManager.getAbTest().isFlowControl(AB_ENABLE_KEY,
                        false);
                Logger.i(TAG, "update enableWaitLongLinkApi:%s", enableWaitLongLinkApi);
            }
        });

        updateConfig(ConfigServiceProxy.getInstance().getConfiguration(CONFIG_KEY, ""),
                true);
        ConfigServiceProxy.getInstance().registerListener(CONFIG_KEY, new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(CONFIG_KEY, key)) {
                    updateConfig(newValue, false);
                }
            }
        });
    }

    /**
     * An empty value leaves the previous list in place. A value that fails to parse resets the
     * list to empty, which turns the feature off for every API until a valid config arrives.
     */
    private void updateConfig(String newValue, boolean init) {

        try {
            Logger.i(TAG, "isInit:%s,updateConfig:%s", init, newValue);
            if (!TextUtils.isEmpty(newValue)) {
                waitLongLinkApis = JSONFormatUtils.fromJson2List(newValue, String.class);
            }
        } catch (Throwable throwable) {
            waitLongLinkApis = new ArrayList<>();
            Logger.e(TAG, "e:%s", SafeCollections.getMessage(throwable));
        }
    }

    /**
     * Double-checked locking; instance is volatile so other threads never see a half-built object.
     */
    public static WaitLongLinkApiManager getInstance() {
        if (instance == null) {
            synchronized (WaitLongLinkApiManager.class) {
                if (instance == null) {
                    instance = new WaitLongLinkApiManager();
                }
            }
        }
        return instance;
    }

}
