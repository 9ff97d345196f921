/*
 * Singleton that stores asynchronous calls, paired with their special-code context, after a
 * response delivered a new verify token. The constructor loads an API blacklist from config and
 * registers a listener that replaces the list when the config changes. holdForVerifyRetry checks
 * that list through isRetryAllowed and appends allowed calls to pendingCalls under the instance
 * lock.
 */
package com.valdanor.pinduoduo.net_adapter.hera.specialcode.riskcontrol;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.specialcode.SpecialCodeContext;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.util.ArrayList;
import java.util.List;

public class VerifyRetryManager {
    private final ArrayList<Pair<QuickCall, SpecialCodeContext>> pendingCalls = new ArrayList<>();
    private static volatile VerifyRetryManager instance;
    /**
     * Static and reassigned as a whole on a config change. An empty config value or a parse
     * exception keeps the previous list.
     */
    private static List<String> blackList = new ArrayList<>();

    private VerifyRetryManager() {
        // The default is null, so when the key is absent no update happens and the empty list
        // stays, letting every API be held.
        String blackApisStr = ConfigServiceProxy.getInstance().getConfiguration("RiskControl.apis_verify_retry_black_list_config", null);
        updateBlackList(blackApisStr);
        ConfigServiceProxy.getInstance().registerListener("RiskControl.apis_verify_retry_black_list_config", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                boolean keyTest = SafeCollections.equal("RiskControl.apis_verify_retry_black_list_config", key);
                if (keyTest) {
                    updateBlackList(newValue);
                }
            }
        });
    }

    private void updateBlackList(String blackApisStr) {
        try {
            if (!TextUtils.isEmpty(blackApisStr)) {
                Logger2.info("VerifyAuthLogic", "updateVerifyRetryBlackApiList:" + blackApisStr);
                blackList = JSONFormatUtils.fromJson2List(blackApisStr, String.class);
            }
        } catch (Exception e) {
            Logger2.error("VerifyAuthLogic", "updateVerifyRetryBlackList:" + SafeCollections.getMessage(e));
        }
    }

    public static VerifyRetryManager getInstance() {
        // Double-checked locking over the volatile field gives one instance and therefore one
        // listener registration.
        if (instance == null) {
            synchronized (VerifyRetryManager.class) {
                if (instance == null) {
                    instance = new VerifyRetryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the call was appended. For example, an empty URL or a blacklisted API
     * returns false, and the call is not stored. The logged cost covers the blacklist check and
     * the append.
     */
    public boolean holdForVerifyRetry(String url, Pair<QuickCall, SpecialCodeContext> call) {
        boolean hitErrorCodeLogic = false;
        long timePastNano = System.currentTimeMillis();
        boolean canRetry = isRetryAllowed(url);
        if (canRetry) {
            synchronized (this) {
                hitErrorCodeLogic = true;
                pendingCalls.add(call);
            }
        }
        long timePastMilliSeconds0 = System.currentTimeMillis() - timePastNano;
        Logger2.info("VerifyAuthLogic","checkHitErrorCodeLogic0:Cost:" + timePastMilliSeconds0);
        return hitErrorCodeLogic;
    }


    /**
     * Matching uses the API path extracted from the URL rather than the full URL. Any exception
     * during extraction or matching denies the retry.
     */
    private boolean isRetryAllowed(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean inblackList = false;
        try {
            url = UrlUtils2.extractApi(url);
            inblackList = UrlUtils.isInList(url, blackList);
        } catch (Exception e) {
            Logger2.error("VerifyAuthLogic", "checkHitRetryApiForVerifyAuth:" + SafeCollections.getMessage(e));
            return false;
        }
        boolean canRetry = !inblackList;
        return canRetry;
    }
}
