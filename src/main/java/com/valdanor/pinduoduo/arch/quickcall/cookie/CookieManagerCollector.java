/*
 * Looks up an OkHttp CookieJar for a module type, creating one by reflection from the class name
 * registered under the module type's toString() when none is cached yet. Each instance that is
 * created is stored in moduleCookieJarMap, so later lookups skip reflection. Both maps are static
 * HashMaps.
 */
package com.valdanor.pinduoduo.arch.quickcall.cookie;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.CookieJar;

public class CookieManagerCollector {
    // module type name -> class name of its cookie jar implementation
    static final Map<String, String> networkClassNameMap = new HashMap<>();

    /**
     * Cache filled only by tryMakeCookieJarInstance after a successful reflective creation.
     */
    static final Map<ModuleType, CookieJar> moduleCookieJarMap = new HashMap<>();

    public static CookieJar getCookieJar(ModuleType moduleType) {
        CookieJar cookieManager = moduleCookieJarMap.get(moduleType);
        // A failed creation is never cached, so every later call for that module retries the
        // reflection.
        if (cookieManager == null) {
            cookieManager = tryMakeCookieJarInstance(moduleType);
        }
        return cookieManager;
    }

    private static CookieJar tryMakeCookieJarInstance(ModuleType moduleType) {
        String classNme = networkClassNameMap.get(moduleType.toString());
        // A module with no registered name, or with an empty one, gets null.
        if (TextUtils.isEmpty(classNme)) {
            return null;
        }
        try {
            Class mClass = Class.forName(classNme);
            // Any exception is logged and gives null. An object that is not a CookieJar also gives
            // null and is not cached.
            Object mObject = mClass.newInstance();
            if (mObject instanceof CookieJar) {
                CookieJar cookiJar = (CookieJar) mObject;
                moduleCookieJarMap.put(moduleType, cookiJar);
                return cookiJar;
            }
        } catch (Exception e) {
            Logger2.info("CookieManagerCollector", "make cookie manager instance error:" + e.getMessage());
        }

        return null;
    }
}
