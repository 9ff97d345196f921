/*
 * Mirrors boolean ab flags as empty marker files in a pureAbTest directory under the basic-support
 * files dir, and the static initializer prepares that directory. refreshPureAbIfEnabled calls
 * refreshAbFlags only in the main process with its switch on. refreshAbFlags walks two key sets,
 * each a default key list merged with a remote JSON list. A true flag creates the key's file if
 * absent; a false flag passes an existing file to StorageUtils.checkDir. The two sets name files
 * by MD5 and by hash.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.abtest.pure.PureAbTest;
import com.valdanor.abtest.pure.PureUtils;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.abtest.AbTestPure;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.storage.StorageType;
import com.valdanor.pinduoduo.storage.StorageUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class PureAbRefreshTask {


    private static final String TAG = "AbTestPure.PureAbRefreshTask";

    private static final File pureAbDir = new File(StorageUtils.getFilesDir(PddActivityThread.getApplication(),
            StorageType.BASIC_SUPPORT), "pureAbTest");

    static {
        try {
            // A regular file at this path is passed to checkDir first; if it still exists
            // afterwards, exists() is true and mkdirs is skipped.
            if (pureAbDir.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                StorageUtils.checkDir(pureAbDir, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
            }
            if (!pureAbDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pureAbDir.mkdirs();
            }
        } catch (Throwable err) {
            // Failure is only logged; file creation in refreshAbFlags then fails key by key and is
            // logged there.
            Logger2.error(TAG, "pureAbTest dir create failed", err);
        }
    }

    public static void refreshPureAbIfEnabled() {
        if (!ProcessUtils.isMainProcess()) {
            return;
        }
        // Defaults to true, so the refresh runs unless the switch is explicitly off.
        boolean pureAbSwitch = AbTestManager.getBoolean("open_update_pure_ab_6870", true);
        if (!pureAbSwitch) {
            return;
        }
        Logger2.info(TAG, "PureAbRefreshTask refresh begin");
        refreshAbFlags();
    }

    /**
     * Synchronized so two refreshes cannot create and check the same marker files at the same
     * time.
     */
    public static synchronized void refreshAbFlags() {
        Logger2.debug(TAG, "start refreshData");
        Set<String> keySet = loadAbTestKeys();
        // Iterates a copy, so changes to the set returned by loadAbTestKeys during the loop cannot
        // break the iteration.
        Set<String> keys = new HashSet<>(keySet);
        for (String key : keys) {
            // key_md5 file
            File flagFile = new File(pureAbDir, PureUtils.md5(key));
            // Flags the ab manager does not know read as false and take the branch that passes an
            // existing file to checkDir.
            boolean res = AbTestManager.getBoolean(key, false);
            if (res) {
                Logger2.info(TAG, "key is %s, with value true", key);
                // 文件不存在
                if (!SafeCollections.exists(flagFile)) {
                    try {
                        // createNewFile returns false if the file appeared meanwhile; I/O errors
                        // are caught and logged so that one key cannot stop the loop.
                        boolean ret = flagFile.createNewFile();
                        Logger2.info(TAG, "createNewFile ret: %s, file: %s", ret, flagFile.getAbsolutePath());
                    } catch (Exception e) {
                        Logger2.error(TAG, "createNewFile exception ", e);
                    }
                }
            } else {
                Logger2.info(TAG, "key is %s, with value false", key);
                if (SafeCollections.exists(flagFile)) {
                    boolean ret = StorageUtils.checkDir(flagFile, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
                    Logger2.info(TAG, "delete ret: %s, file: %s", ret, flagFile.getAbsolutePath());
                }
            }
        }

        // Second pass over a different default key set merged with the same remote list. Files are
        // named by the key's decimal hash, so a key in both sets gets one file under each naming.
        keys = new HashSet<>(loadPureAbKeys());
        for (String key : keys) {
            // key_hash file
            File flagFile = new File(pureAbDir, String.valueOf(SafeCollections.hash(key)));
            boolean res = AbTestManager.getBoolean(key, false);
            if (res) {
                Logger2.info(TAG, "key is %s, with value true", key);
                // 文件不存在
                if (!SafeCollections.exists(flagFile)) {
                    try {
                        boolean ret = flagFile.createNewFile();
                        Logger2.info(TAG, "createNewFile ret: %s, file: %s", ret, flagFile.getAbsolutePath());
                    } catch (Exception e) {
                        Logger2.error(TAG, "createNewFile exception ", e);
                    }
                }
            } else {
                Logger2.info(TAG, "key is %s, with value false", key);
                if (SafeCollections.exists(flagFile)) {
                    boolean ret = StorageUtils.checkDir(flagFile, "com.valdanor.pinduoduo.arch.config.util.PureAbRefreshTask");
                    Logger2.info(TAG, "delete ret: %s, file: %s", ret, flagFile.getAbsolutePath());
                }
            }
        }
    }

    private static Set<String> loadAbTestKeys() {
        Set<String> defKeySet = PureAbTest.getKeys();
        // The remote value is a JSON array of strings such as ["a","b"]; empty text returns the
        // defaults unchanged.
        String configKey = RemoteConfig.instance().get("config.pure_ab_keys", "");
        if (TextUtils.isEmpty(configKey)) {
            return defKeySet;
        }
        Type type = new TypeToken<Set<String>>() {
        }.getType();
        Set<String> keySet = GsonUtil.fromJson(configKey, type);
        if (keySet != null && !keySet.isEmpty()) {
            // Adds into the set returned by PureAbTest.getKeys() and returns that set; a null or
            // empty parse leaves it as it was.
            defKeySet.addAll(keySet);
            Logger2.info(TAG, "add config keys size: %s, %s", keySet.size(), keySet);
        }
        return defKeySet;
    }

    private static Set<String> loadPureAbKeys() {
        // Same merge as loadAbTestKeys, but over AbTestPure.getKeys(), and it reads the same
        // config.pure_ab_keys list.
        Set<String> defKeySet = AbTestPure.getKeys();
        String configKey = RemoteConfig.instance().get("config.pure_ab_keys", "");
        if (TextUtils.isEmpty(configKey)) {
            return defKeySet;
        }
        Type type = new TypeToken<Set<String>>() {
        }.getType();
        Set<String> keySet = GsonUtil.fromJson(configKey, type);
        if (keySet != null && !keySet.isEmpty()) {
            defKeySet.addAll(keySet);
            Logger2.info(TAG, "add pure ab config keys size: %s, %s", keySet.size(), keySet);
        }
        return defKeySet;
    }

}
