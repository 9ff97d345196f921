/*
 * Writes a SUB_PASS_ID cookie, built from the account manager, into the web CookieManager for a
 * set of hosts, and can also remove all cookies. syncCookies first makes sure the web engine is
 * initialised, picks the host list by environment and sets the cookie per host. When the
 * environment is 1 it also adds a staging feature cookie, and it then flushes on an IO thread. The
 * host list from remote config is parsed once and kept in a static field for the life of the
 * process.
 */
package com.valdanor.deliver.web.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.deliver.web.fastjs.FastJsInitializer;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.uikit.utils.ServiceEnv;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.lang.reflect.Type;

import garnolix.webkit.CookieManager;

/**
 * Description:对cookie做处理，需要在cookie中携带sub_pass_id
 */

public class CookieUtils {
    /**
     * Null until loadHostList first runs and never reset afterwards, so later config changes are
     * not picked up.
     */
    private static String[] cachedHosts;
    /**
     * Computed once at class load from the test host reported by ServiceEnv.
     */
    private static String[] defaultHosts = {ServiceEnv.getTakeApiTestHost()};
    private static String[] fallbackHosts = {"take-api.vendor.example"};


    public static String buildSubPassCookie() {
        return "SUB_PASS_ID=" + AppContext.getInstance().getAccountManager().getSubPassId();
    }

    /**
     * Uses fallbackHosts when the config value is null, fails to parse, or parses to null or an
     * empty array, so the array returned is never null or empty.
     */
    private static String[] loadHostList() {
        if (cachedHosts != null) {
            return cachedHosts;
        }
        try {
            String urlConfig = ConfigServiceProxy.getInstance().getConfiguration("deliver.url_config", "");
            if (urlConfig == null) {
                cachedHosts = fallbackHosts;
            } else {
                Type stringArrayType = new TypeToken<String[]>() {
                }.getType();
                Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
                cachedHosts = gson.fromJson(urlConfig, stringArrayType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cachedHosts = fallbackHosts;
        }
        if (cachedHosts == null || cachedHosts.length == 0) {
            cachedHosts = fallbackHosts;
        }
        return cachedHosts;
    }


    public static void syncCookies(Context context) {
        try {
            if (!FastJsInitializer.isMecoReady()) {
                FastJsInitializer.ensureInit(PddActivityThread.getApplication());
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Environments below 2 use the config-driven list; any other value uses defaultHosts.
            String[] hosts = ServiceEnv.getEnv() < 2 ? loadHostList() : defaultHosts;
            for (String host : hosts) {
                cookieManager.setCookie(host, buildSubPassCookie());
            }
            if (ServiceEnv.getEnv() == 1) {
                cookieManager.setCookie("take-api.vendor.example",
                        "cookie_feature_env=staging;Domain=.take-api.vendor.example;Path=/");
            }
            // 异步执行flush
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "CookieUtils#synCookies", () -> flushCookies(cookieManager));
        } catch (Exception e) {
            PLog.i("CookieUtils", Log.getStackTraceString(e));
        }
    }

    /**
     * Runs as the IO-pool task queued by syncCookies, after all its setCookie calls have been
     * made.
     */
    private static void flushCookies(CookieManager cookieManager) {
        PLog.i("CookieUtils", "cookieManager flush");
        cookieManager.flush();
    }


    /**
     * Initialises the web engine if needed, then removes every cookie and flushes on the calling
     * thread; unlike syncCookies, it does not catch exceptions.
     */
    public static void clearAllCookies() {
        if (!FastJsInitializer.isMecoReady()) {
            FastJsInitializer.ensureInit(PddActivityThread.getApplication());
        }
        PLog.i("CookieUtils", "CookieUtils clearAllCookies");
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().flush();
    }
}
