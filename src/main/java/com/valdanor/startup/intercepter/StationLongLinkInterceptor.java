/*
 * Decides for each OkHttp request whether it should go over the long link. The checks are an A/B
 * flag, a build and HTTP-downgrade check, and a host whitelist and path blacklist read from remote
 * config. The two sets are static and shared by every instance. The first lookup loads them under
 * the class lock and registers a config listener, and the listener reloads both sets on each later
 * change. loadLongLinkConfig swaps in new set references instead of editing the old ones, so
 * through the volatile fields a reader sees either the old set or the new one.
 */
package com.valdanor.startup.intercepter;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.foundation.basekit.config.AppBuildInfo;
import com.valdanor.foundation.basekit.utils.ProcessUtil;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor;
import com.valdanor.startup.entity.LongLinkConfigEntity;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Request;
import okhttp3.CookieJar;

public class StationLongLinkInterceptor extends LongLinkInterceptor {
    /**
     * Makes sure the config listener is registered no more than once per process. It is only set
     * inside the class lock.
     */
    private static final AtomicBoolean listenerRegistered = new AtomicBoolean(false);
    /**
     * Null means the config has not been loaded yet. The field is volatile so the unlocked first
     * read in isLongLinkHit sees a fully built set.
     */
    private static volatile HashSet<String> longLinkHostWhitelist = null;
    private static volatile HashSet<String> longLinkApiBlacklist = null;
    /**
     * Ignores the key and the old and new values and rereads the whole configuration through
     * loadLongLinkConfig.
     */
    private static final ConfigChangeListener configListener = new ConfigChangeListener() {

        @Override // com.valdanor.core.config.ConfigChangeListener
        public void onConfigChanged(String key, String oldValue, String newValue) {
            PLog.i("StationLongLinkInterceptor", "long link hit onConfigChanged: %s; current thread: %s", newValue, ProcessUtil.getProcessSuffix(PddActivityThread.getApplication()));
            StationLongLinkInterceptor.loadLongLinkConfig();
        }
    };
    /**
     * Fallback JSON used when the config service has no value. It whitelists the fixed API host
     * plus the environment's test host and blacklists no paths. It is built once, when the class
     * loads.
     */
    private static final String defaultConfig = SafeFormatUtils.safeFormat("{\"host_whitelist\":[\"take-api.station.example\",\"%s\"],\"api_blacklist\":[]}", ServiceEnv.getTakeApiTestHost());


    public StationLongLinkInterceptor(CookieJar client) {
        super(client);
    }

    @Override // com.valdanor.pinduoduo.net_adapter.hera.interceptor.LongLinkInterceptor
    public boolean shouldTryLongLink(Request request) {
        // Used only for the cost figure in the log below.
        long beginTime = SystemClock.elapsedRealtime();
        boolean useApiLongLinkSend = AbTestManager.getBoolean("ab_use_api_long_link_15201", false);
        if (!useApiLongLinkSend) {
            return false;
        }

        if (request.url() == null) {
            PLog.e("StationLongLinkInterceptor", "enableUseLongLinkSendApi request.url() null.");
            return false;
        }
        // In trace or debug builds with HTTP downgrade on, requests stay off the long link.
        if ((AppBuildInfo.isTraceEnabled() || AppBuildInfo.isDebugMode()) && HttpDowngradeInterceptor.isHttpEnabled()) {
            return false;
        }

        String host = request.url().host();
        // Blacklist entries are compared with the encoded path, so an entry must read "/a%20b",
        // not "/a b".
        String relativePath = request.url().encodedPath();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(relativePath)) {
            PLog.e("StationLongLinkInterceptor", "enableUseLongLinkSendApi url empty.");
            return false;
        }

        // The A/B flag returned false at the top, so the host and path check is reached only after
        // the flag and both guards pass.
        boolean isHitLongLink = isLongLinkHit(host, relativePath);
        PLog.i("StationLongLinkInterceptor", "url:%s, isHitLongLink:%s, cost:%d", request.url(),isHitLongLink, SystemClock.elapsedRealtime() - beginTime);
        return isHitLongLink;
    }

    /**
     * A hit needs the host to match a whitelist entry exactly and the path to be absent from the
     * blacklist. With the default config, host "take-api.station.example" and path "/x" hit.
     */
    private static boolean isLongLinkHit(String host, String path) {
        // Double-checked lazy load, so after the first call this is a plain volatile read with no
        // lock.
        if (longLinkHostWhitelist == null) {
            synchronized (StationLongLinkInterceptor.class) {
                if (longLinkHostWhitelist == null) {
                    PLog.i("StationLongLinkInterceptor", "init long link hit config and registerListener");
                    if (!listenerRegistered.get()) {
                        listenerRegistered.set(true);
                        ConfigServiceProxy.getInstance().registerListener("deliver_network.longlink_hit_config", configListener);
                    }
                    // Runs while holding the class lock. loadLongLinkConfig is static synchronized
                    // on the same class, so reentering the lock is allowed.
                    loadLongLinkConfig();
                }
            }
        }
        return longLinkHostWhitelist != null && longLinkApiBlacklist != null && longLinkHostWhitelist.contains(host) && !longLinkApiBlacklist.contains(path);
    }

    /**
     * A set is replaced only when the parsed config carries that list. A missing list, or a null
     * parse, keeps the previous set. Both fields are non-null on return, so isLongLinkHit never
     * loads again after the first call.
     */
    public static synchronized void loadLongLinkConfig() {
        String configStr = ConfigServiceProxy.getInstance().getConfiguration("deliver_network.longlink_hit_config", defaultConfig);

        LongLinkConfigEntity config = JSONFormatUtils.fromJson(configStr, LongLinkConfigEntity.class);
        if (config != null) {
            if (config.hostWhiteList != null) {
                // A fresh set is built and assigned as a new reference, so readers never see a set
                // that is only partly filled.
                longLinkHostWhitelist = new HashSet<>(config.hostWhiteList);
            }

            if (config.apiBlacklist != null) {
                longLinkApiBlacklist = new HashSet<>(config.apiBlacklist);
            }
        }
        if (longLinkHostWhitelist == null) {
            PLog.e("StationLongLinkInterceptor", "warning ,sLongLinkHostWhitelistSet error state");
            // An empty whitelist means no host hits until a later config change supplies one.
            longLinkHostWhitelist = new HashSet<>();
        }
        if (longLinkApiBlacklist == null) {
            PLog.e("StationLongLinkInterceptor", "warning ,sLongLinkApiBlacklistSet error state");
            longLinkApiBlacklist = new HashSet<>();
        }

        PLog.i("StationLongLinkInterceptor", "configStr: " + configStr);
    }
}
