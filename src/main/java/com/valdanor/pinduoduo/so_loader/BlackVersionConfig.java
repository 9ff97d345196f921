/*
 * Decides whether a native library version is blocked, using two files in the so directory. The
 * presence of blackAb.config turns the feature on. black.config holds a JSON object that maps each
 * library name to a list of blocked version strings. getBlackVersions checks the switch, loads
 * black.config into a shared map once, and returns a copy that callers pass to isBlackVersionByDir
 * or isBlackVersionByCode. The setDynamicSoBlack methods write or delete those files, and when
 * updateLocal is true they also update the in-memory switch or map.
 */
package com.valdanor.pinduoduo.so_loader;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.so_loader.util.FileUtils;
import com.melvetor.android.common.util.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlackVersionConfig {
    /**
     * Maps library names to blocked versions. Only parseBlackConfig fills it, through putAll, so
     * entries are added or overwritten but never removed while the process runs.
     */
    private static final Map<String, List<String>> blackVersionMap = new ConcurrentHashMap<>();

    private static volatile boolean blackConfigLoaded = false;

    /**
     * null means the switch file has not been checked yet; after that, only setDynamicSoBlackAb
     * with updateLocal changes it.
     */
    private static volatile Boolean enabledCache = null;

    public static boolean isEnabled() {
        if (enabledCache == null) {
            enabledCache = checkEnableFile();
        }
        return NullUnboxGuard.unboxBoolean(enabledCache);
    }

    private static boolean checkEnableFile() {
        boolean exists = SafeCollections.exists(new File(PddSoLoader.getSoDirPath(), "blackAb.config"));
        Logger2.i("Pdd.PddSOLoader", "checkEnable:%s", exists);
        return exists;
    }

    private static void parseBlackConfig(String configStr) {
        if (TextUtils.isEmpty(configStr)) {
            return;
        }
        // Expects an object such as {"libfoo":["12","13"]}; a null or empty result leaves the map
        // unchanged.
        Map<String, List<String>> config = JSONFormatUtils.fromJsonWithType(configStr,
                new TypeToken<Map<String, List<String>>>(){});
        if (config == null || config.isEmpty()) {
            return;
        }
        blackVersionMap.putAll(config);
    }

    static List<String> getBlackVersions(String libName) {
        if (!isEnabled()) {
            // While the feature is off, the config file is not loaded at all.
            return new ArrayList<>(0);
        }
        loadBlackConfigOnce();

        List<String> list = SafeCollections.get(blackVersionMap, libName);
        if (list == null) {
            return new ArrayList<>(0);
        } else {
            // Returns a copy so callers cannot change the list held in the shared map.
            return new ArrayList<>(list);
        }
    }

    static boolean isBlackVersionByDir(String soRootPath, String libName,
                                       List<String> blackVersions, String logScene) {
        if (blackVersions.isEmpty()) {
            return false;
        }
        Iterator iterator = SafeCollections.iterator(blackVersions);
        while (iterator.hasNext()) {
            String blackVersion = (String) iterator.next();
            // A version counts as blocked when an entry named version_<version> exists under
            // soRootPath, for example version_12 for "12". The first match is reported and ends
            // the search.
            File file = new File(soRootPath, "version_" + blackVersion);
            if (SafeCollections.exists(file)) {
                Logger2.i("Pdd.PddSOLoader", "isBlackVersionByDir libName:%s, blackVersion:%s, logScene:%s",
                        libName, blackVersion, logScene);
                ReportManager.getInstance().reportProcessStart(libName, blackVersion);
                return true;
            }
        }
        return false;
    }

    static boolean isBlackVersionByCode(String versionCode, String libName,
                                        List<String> blackVersions, String logScene) {
        if (blackVersions.isEmpty()) {
            return false;
        }
        // Uses an exact string match; a hit is logged and reported as a process start for that
        // library and version.
        if (blackVersions.contains(versionCode)) {
            Logger2.i("Pdd.PddSOLoader", "isBlackVersionByCode libName:%s, blackVersion:%s, logScene:%s",
                    libName, versionCode, logScene);
            ReportManager.getInstance().reportProcessStart(libName, versionCode);
            return true;
        }
        return false;
    }

    static synchronized void loadBlackConfigOnce() {
        if (blackConfigLoaded) {
            return;
        }
        // The flag is set before reading, so a missing or unreadable file is not retried on later
        // calls. New entries can then only arrive through setDynamicSoBlackConfig with
        // updateLocal.
        blackConfigLoaded = true;

        String soRootPath = PddSoLoader.getSoDirPath();
        String path = soRootPath + "/black.config";
        if (soRootPath == null || !FileUtils.isValidFile(new File(path))) {
            return;
        }
        String configText = FileUtils.readFile(path);
        Logger2.i("Pdd.PddSOLoader", "readDynamicSoBlackConfigOnce str:" + configText);
        parseBlackConfig(configText);
    }

    public static void writeConfigFile(File file, String config) {
        FileWriter fw = null;
        try {
            // false opens the file in overwrite mode. Write errors are only logged.
            fw = new FileWriter(file, false);
            fw.append(config);
            fw.flush();
        } catch (Exception e) {
            Logger2.e("Pdd.PddSOLoader", "writeConfigFile, err:" + e);
        } finally {
            IoUtils.closeQuietly(fw);
        }
    }

    static void setDynamicSoBlackAb(String value, boolean updateLocal) {
        Logger2.i("Pdd.PddSOLoader", "setDynamicSoBlackAb :%s, immediate:%s", value, updateLocal);

        String path = PddSoLoader.getSoDirPath() + "/blackAb.config";
        File file = new File(path);
        // Only the exact string "true" enables the feature; any other value deletes the switch
        // file.
        if (SafeCollections.stringEquals("true", value)) {
            if (!SafeCollections.exists(file)) {
                try {
                    SoUtil.mkdirSoPath();
                    // A failure to create the file is swallowed, so the switch stays off on disk.
                    file.createNewFile();
                } catch (IOException ignore) {
                }
            }
            if (updateLocal) {
                // Without updateLocal, an already cached value is kept for the rest of the
                // process.
                BlackVersionConfig.enabledCache = true;
            }
        } else {
            PddSoLoader.deleteRecursively(file);
            if (updateLocal) {
                BlackVersionConfig.enabledCache = false;
            }
        }
    }

    static void setDynamicSoBlackConfig(String value, boolean updateLocal) {
        Logger2.i("Pdd.PddSOLoader", "setDynamicSoBlackConfig :%s", value);

        String soDirPath = PddSoLoader.getSoDirPath();
        if (TextUtils.isEmpty(soDirPath)) {
            return;
        }
        String path = soDirPath + "/black.config";
        File file = new File(path);
        boolean shouldUpdate = false;
        // Both "{}" and an empty value count as no config: an existing file is deleted and nothing
        // is written or parsed.
        boolean emptyConfig = SafeCollections.safeEquals("{}", (Object) value)
                || TextUtils.isEmpty(value);

        shouldUpdate = !emptyConfig;
        if (SafeCollections.exists(file)) {
            if (emptyConfig) {
                PddSoLoader.deleteRecursively(file);
            } else {
                String localConfig = FileUtils.readFile(path);
                // If the content is identical, the file is kept and both the write and the parse
                // are skipped. Differing content is deleted first so that createNewFile below can
                // succeed.
                if (!TextUtils.equals(localConfig, value)) {
                    PddSoLoader.deleteRecursively(file);
                } else {
                    shouldUpdate = false;
                }
            }
        }
        if (shouldUpdate) {
            try {
                SoUtil.mkdirSoPath();
                if (file.createNewFile()) {
                    writeConfigFile(file, value);
                }
            } catch (Exception ignore) {
            }
            if (updateLocal) {
                Logger2.i("Pdd.PddSOLoader", "setDynamicSoBlackConfig :%s, immediately", value);
                // Merges into the shared map; because putAll never clears it, versions dropped
                // from the new config stay blocked until a restart.
                parseBlackConfig(value);
            }
        }
    }
}
