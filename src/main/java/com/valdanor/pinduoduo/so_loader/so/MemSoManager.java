/*
 * Keeps in-memory library images by name and loads them through the native CSoLoader. The feature
 * is gated by SDK checks, an AB value equal to 1 and a fixed set of allowed names.
 * getLoadableMemSo returns a stored image only if its version starts with the requested one and
 * the native helper library loads. loadMemSo records a per-name status in loadStatus: 1 while
 * loading, 2 on success, 3 on failure. Each name is therefore attempted once per process, and
 * later calls get the recorded outcome. The AB value and the helper-load result are cached in
 * volatile statics after their first evaluation.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.os.Build;
import android.util.Pair;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.commonutil.NumberParser;
import com.valdanor.pinduoduo.c_so_loader.CSoLoader;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MemSoManager {
    private static final ConcurrentHashMap<String, MemSoFile> memSoFiles = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> loadStatus = new ConcurrentHashMap<>();

    private static final Set<String> allowedNames = new HashSet<>(Arrays.asList(
            "exp",
            "static-webp",
            "tronplayer"
    ));

    /**
     * A null value means loading the helper has not been tried yet; true or false is the cached
     * outcome.
     */
    private static volatile Boolean cSoLoaderLoaded = null;
    /**
     * -1 means the AB value has not been read yet; after the first read, the parsed value is
     * reused.
     */
    private static volatile int abEnableValue = -1;

    public static MemSoFile getMemSoFile(String soName) {
        return SafeCollections.get(memSoFiles, soName);
    }

    public static void putMemSoFile(String soName, MemSoFile memSoFile) {
        SafeCollections.put(memSoFiles, soName, memSoFile);
    }

    public static boolean isMemSoEnabled() {
        if (!isSdkSupported()) {
            return false;
        }
        return getAbEnable() == 1;
    }

    /**
     * Requires that short mode is off, the build is not a dev build, and the API level is 21
     * (Lollipop) or higher.
     */
    public static boolean isSdkSupported() {
        return !PddSoLoader.isShortMode() && !AppBuildConfig.isDevBuild && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getAbEnable() {
        if (abEnableValue == -1) {
            // The AB lookup defaults to "0". Only a parsed value of 1 turns the feature on in
            // isMemSoEnabled.
            abEnableValue = NumberParser.parseInt(
                    AbTestManager.getValue("ab_enable_mem_so_7190", String.valueOf(0)),
                    0);
            Logger2.info("MemSoManager", "getAb:" + abEnableValue);
        }
        return abEnableValue;
    }

    public static boolean isAllowed(String soName) {
        return allowedNames.contains(soName);
    }

    /**
     * Returns false while the feature is disabled and leaves the cache unset. Otherwise it calls
     * System.loadLibrary once and caches the result, so after any Throwable it stays false without
     * a retry.
     */
    private static boolean loadCSoLoader() {
        if (!isMemSoEnabled()) {
            return false;
        }
        if (cSoLoaderLoaded != null) {
            return NullUnboxGuard.booleanValue(cSoLoaderLoaded);
        }
        try {
            System.loadLibrary("CSoLoader");
            cSoLoaderLoaded = true;
        } catch (Throwable t) {
            Logger2.error("MemSoManager", "load CSoLoader err", t);
            cSoLoaderLoaded = false;
        }
        Logger2.info("MemSoManager", "load CSoLoader available:" + cSoLoaderLoaded);
        return NullUnboxGuard.booleanValue(cSoLoaderLoaded);
    }

    public static Pair<Boolean, String> loadMemSo(String soName, MemSoFile memSoFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger2.info("MemSoManager", "loadMemSo soName:" + soName + " reject by sdk version");
            return new Pair<>(false, "reject by sdk version");
        }

        // The status check and the claim (status 1) happen under one lock, so only one thread runs
        // the native load for a name. Other threads get "loading by other thread" or the recorded
        // result.
        synchronized (loadStatus) {
            Integer status = SafeCollections.get(loadStatus, soName);
            if (status != null) {
                if (NullUnboxGuard.intValue(status) == 2) {
                    Logger2.info("MemSoManager", "loadMemSo soName:" + soName + " already success");
                    return new Pair<>(true, "already success");
                } else if (NullUnboxGuard.intValue(status) == 3) {
                    Logger2.info("MemSoManager", "loadMemSo soName:" + soName + " already fail");
                    return new Pair<>(false, "already fail");
                } else {
                    Logger2.info("MemSoManager", "loadMemSo soName:" + soName + " loading");
                    return new Pair<>(false, "loading by other thread");
                }
            } else {
                SafeCollections.put(loadStatus, soName, 1);
            }
        }

        // The native load runs outside the lock, so a slow load does not block status queries for
        // other names.
        byte[] bytes = memSoFile.getBytes();
        String loadRet = null;
        String exRet = "";
        try {
            // Empty bytes, for instance after clearBytes, are thrown as UnsatisfiedLinkError so
            // they take the same failure path and their message lands in exRet.
            if (bytes.length == 0) {
                throw new UnsatisfiedLinkError("loadMemSo soName:" + soName + " bytes is empty");
            }
            loadRet = CSoLoader.loadMemSo(soName, bytes, bytes.length);
        } catch (Throwable t) {
            Logger2.error("MemSoManager", "loadMemSo soName:" + soName, t);
            exRet += SafeCollections.getMessage(t);
        }

        synchronized (loadStatus) {
            // Only the exact string "SUCCESS" counts as success. On failure the caller gets the
            // native return text, or the exception message when the native call threw and loadRet
            // stayed null.
            if (SafeCollections.safeEquals("SUCCESS", loadRet)) {
                SafeCollections.put(loadStatus, soName, 2);
                Logger2.info("MemSoManager", "loadMemSo soName:" + soName + "," + loadRet);
                return new Pair<>(true, "success");
            } else {
                SafeCollections.put(loadStatus, soName, 3);
                Logger2.warn("MemSoManager", "loadMemSo soName:" + soName + "," + loadRet);
                return new Pair<>(false, loadRet == null ? exRet : loadRet);
            }
        }
    }

    /**
     * The gates run cheapest first, and the helper library is loaded only when a matching image
     * exists. Matching is a prefix test: a stored version "1.2.3" matches the request "1.2" but
     * not "1.3".
     */
    public static MemSoFile getLoadableMemSo(String soVersion, String soName) {
        if (!isAllowed(soName)) {
            return null;
        }
        if (!isMemSoEnabled()) {
            return null;
        }
        MemSoFile memSoFile = SafeCollections.get(memSoFiles, soName);
        if (memSoFile != null && memSoFile.getVersion().startsWith(soVersion) && loadCSoLoader()) {
            return memSoFile;
        } else {
            return null;
        }
    }
}
