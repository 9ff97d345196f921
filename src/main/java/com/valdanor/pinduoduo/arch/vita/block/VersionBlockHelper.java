/*
 * Records, per component key, one version to treat as blocked in a persistent key-value store, and
 * answers whether a given key and version match that record. A flow-control switch gates block,
 * unblock and the block check: when it is off, block and unblock return false and
 * isComponentBlocked reports not blocked. A second store holds "fake" entries, written or removed
 * only after the matching main-store call succeeds and only while ABUtils.enableSoRequestOptimize
 * is on. Both stores are created lazily on first use and shared through the single INSTANCE.
 */
package com.valdanor.pinduoduo.arch.vita.block;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionBlockHelper {
    private static final String TAG = "Vita.VersionBlockHelper";
    private static final String BLOCK_INFO_MMKV_NAME = "vita_version_block_info";
    private static final String FAKE_INFO_MMKV_NAME = "vita_version_block_fake_info";
    private static final String BLOCK_FLOW_CONTROL_KEY = "ab_vita_version_block_5590";

    private static final VersionBlockHelper INSTANCE = new VersionBlockHelper();

    /**
     * Volatile so the double-checked locking in the getters gives other threads a fully assigned
     * store reference; both fields stay null until first use.
     */
    private volatile IVitaMMKV fakeInfoMmkv;
    private volatile IVitaMMKV blockInfoMmkv;

    public static VersionBlockHelper get() {
        return INSTANCE;
    }

    /**
     * The fast path returns without locking once the field is set. Both getters lock on the class
     * object, so creating one store waits for the other to finish being created.
     */
    private IVitaMMKV getBlockInfoMmkv() {
        if (blockInfoMmkv != null) {
            return blockInfoMmkv;
        }
        synchronized (VersionBlockHelper.class) {
            if (blockInfoMmkv == null) {
                blockInfoMmkv = VitaContext.getVitaProvider().provideMmkv(BLOCK_INFO_MMKV_NAME, true, null);
                Logger2.info(TAG, "on init mmkv: %s， isTitan: %s", BLOCK_INFO_MMKV_NAME, ProcessUtils2.isTitanProcess());
            }
        }
        return blockInfoMmkv;
    }

    private IVitaMMKV getFakeInfoMmkv() {
        if (fakeInfoMmkv != null) {
            return fakeInfoMmkv;
        }
        synchronized (VersionBlockHelper.class) {
            if (fakeInfoMmkv == null) {
                fakeInfoMmkv = VitaContext.getVitaProvider().provideMmkv(FAKE_INFO_MMKV_NAME, true, null);
                Logger2.info(TAG, "on init mmkv: %s, isTitan: %s", FAKE_INFO_MMKV_NAME, ProcessUtils2.isTitanProcess());
            }
        }
        return fakeInfoMmkv;
    }

    /**
     * A missing config center counts as disabled rather than failing.
     */
    private boolean isFeatureEnabled() {
        IConfigCenter configCenter = VitaContext.getConfigCenter();
        return configCenter != null && configCenter.isFlowControl(BLOCK_FLOW_CONTROL_KEY, true);
    }

    /**
     * Returns true only when the switch is on, both strings are non-empty and the commit succeeds.
     * A later call with the same key overwrites the stored version, so each key holds at most one
     * blocked version.
     */
    public boolean blockComponent(String key, String versionName) {
        if (!isFeatureEnabled()) {
            Logger2.debug(TAG, "version block function is closed");
            return false;
        }
        Logger2.info(TAG, "block component: key is %s and version = %s", key, versionName);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(versionName)) {
            return false;
        }
        return getBlockInfoMmkv().putString(key, versionName).commit();
    }

    /**
     * Removes the entry whatever version it held; false when the switch is off, the key is empty
     * or the commit fails.
     */
    public boolean unblockComponent(String key) {
        if (!isFeatureEnabled()) {
            Logger2.debug(TAG, "version block function is closed");
            return false;
        }
        Logger2.info(TAG, "unblock component: key is %s", key);
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return getBlockInfoMmkv().remove(key).commit();
    }

    /**
     * Example: switch on and optimize off writes only the main entry and returns true. Switch off
     * returns false and writes neither store. blockComponent has already rejected empty strings
     * before the repeated check below runs.
     */
    public boolean blockFakeComponent(String key, String versionName) {
        if (!blockComponent(key, versionName)) {
            return false;
        }
        if (!ABUtils.enableSoRequestOptimize()) {
            Logger2.info(TAG, "so request optimize close");
            return true;
        }
        Logger2.info(TAG, "block fake component: key is %s and version = %s", key, versionName);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(versionName)) {
            return false;
        }
        return getFakeInfoMmkv().putString(key, versionName).commit();
    }

    /**
     * If unblockComponent returns false (switch off, empty key or failed commit), the fake entry
     * is left as it is.
     */
    public boolean unblockFakeComponent(String key) {
        if (!unblockComponent(key)) {
            return false;
        }
        if (!ABUtils.enableSoRequestOptimize()) {
            Logger2.info(TAG, "so request optimize close");
            return true;
        }
        Logger2.info(TAG, "unblock fake component: key is %s", key);
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return getFakeInfoMmkv().remove(key).commit();
    }

    /**
     * Returns a new mutable list that is empty when the store reports no keys; it does not consult
     * the flow-control switch.
     */
    public List<String> getAllFakeComp() {
        List<String> allFakeComps = new ArrayList<>();

        String[] fakeCompIds = getFakeInfoMmkv().getAllKeys();
        if (fakeCompIds != null) {
            allFakeComps.addAll(Arrays.asList(fakeCompIds));
        }

        return allFakeComps;
    }

    /**
     * Null for an empty key or a key with no fake entry; not gated by the switch.
     */
    public String getFakeComponentVersion(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return getFakeInfoMmkv().getString(key, null);
    }

    /**
     * Exact string comparison: with "1.2.0" stored, querying "1.2.0" is true and "1.2.1" is false.
     * versionName is non-empty here, so a key with no stored entry never matches.
     */
    public boolean isComponentBlocked(String key, String versionName) {
        Logger2.debug(TAG, "check component block status: key is %s", key);
        if (!isFeatureEnabled()) {
            Logger2.debug(TAG, "version block function is closed");
            return false;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(versionName)) {
            return false;
        }
        String blockVersion = getBlockInfoMmkv().getString(key);
        boolean blocked = TextUtils.equals(versionName, blockVersion);
        Logger2.info(TAG, "check component block status: key=%s  result=%b", key, blocked);
        return blocked;
    }
}
