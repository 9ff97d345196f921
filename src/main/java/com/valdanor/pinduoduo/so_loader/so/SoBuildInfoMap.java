/*
 * Keeps two tables of per-library build metadata for the current ABI, one keyed by soName and one
 * by uniqueName, filled once from AppBuildConfig under double-checked locking. A full load
 * registers every entry with PddSoLoader's version maps. It then hands PddSoLoader the set of
 * names whose build type is not 2. parseSoBuildInfoByName can register one library before the full
 * load runs. The getters force the full load first.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.ProcessUtil;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: so入库信息工具类
 */
public class SoBuildInfoMap {
    private static final Object initLock = new Object();

    // soBuildInfos型的soName的SoBuildInfo
    private static final Map<String, SoBuildInfo> infoByName = new ConcurrentHashMap<>(ProcessUtil.is64Bit() ? AppBuildConfig.soTimeoutSec : AppBuildConfig.soRetryCount);

    // soBuildInfos型的uniqueName的SoBuildInfo
    private static final Map<String, SoBuildInfo> infoByUniqueName = new ConcurrentHashMap<>(ProcessUtil.is64Bit() ? AppBuildConfig.soTimeoutSec : AppBuildConfig.soRetryCount);

    /**
     * volatile lets the unlocked first check in ensureInitialized see the true written inside the
     * lock.
     */
    private static volatile boolean initialized = false;

    /**
     * Returns the live map, not a copy, so callers see entries added later.
     */
    public static Map<String, SoBuildInfo> getInfoByName() {
        ensureInitialized();
        return infoByName;
    }

    public static Map<String, SoBuildInfo> getInfoByUniqueName() {
        ensureInitialized();
        return infoByUniqueName;
    }

    public static List<SoBuildInfo> getInfosByType(int soType) {
        List<SoBuildInfo> infos = new ArrayList<>();
        // Only types 2, 3 and 4 pass; for example 1 or 5 logs an error and returns an empty list.
        if (soType <= 1 || soType > 4) {
            Logger2.error("SoBuildInfoMap", "soType illegal return empty");
            return infos;
        }

        Map<String, SoBuildInfo> infoMap = getInfoByName();
        for (SoBuildInfo buildInfo : infoMap.values()) {
            if (buildInfo == null) {
                continue;
            }
            if (buildInfo.soBuildType == soType) {
                infos.add(buildInfo);
            }
        }

        return infos;
    }

    /**
     * 双检锁保证线程安全
     */
    private static void ensureInitialized() {
        // The flag is set only after loading returns, so if AppBuildConfig throws, the flag stays
        // false and the next call retries the whole load.
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    loadSoBuildInfos();
                    initialized = true;
                }
            }
        }
    }

    /**
     * 使用SoBuildInfo的数据初始化信息
     */
    private static void loadSoBuildInfos() {
        Set<String> buildInSoSet = new HashSet<>();
        List<SoBuildInfo> soInfos;
        if (ProcessUtil.is64Bit()) {
            soInfos = new ArrayList<>(AppBuildConfig.soTimeoutSec);
            Logger2.info("SoBuildInfoMap", "init 64");
            AppBuildConfig.addV64SoInfos(soInfos);
        } else {
            soInfos = new ArrayList<>(AppBuildConfig.soRetryCount);
            Logger2.info("SoBuildInfoMap", "init v7a");
            AppBuildConfig.addV7aSoInfos(soInfos);
        }
        loadComponentSos(soInfos, buildInSoSet);
        // The built-in set is filled locally and passed to PddSoLoader in one call, while the
        // single-library path adds names one at a time through addBuildInSo.
        PddSoLoader.setBuildInSoSet(buildInSoSet);
    }

    private static void loadComponentSos(List<SoBuildInfo> soList, Set<String> buildInSoSet) {
        Logger2.debug("SoBuildInfoMap", "loadComponentSo list size:" + SafeCollections.size(soList));
        // One exception stops the loop; entries registered before it stay in both maps.
        if (!soList.isEmpty()) {
            try {
                for (SoBuildInfo soBuild : soList) {
                    registerSoInfo(soBuild);
                    // Type 2 entries stay out of the built-in set; getBuildInSoInfo describes only
                    // those entries.
                    if (soBuild.soBuildType != 2) {
                        buildInSoSet.add(soBuild.soName);
                    }
                }
            } catch (Exception e) {
                Logger2.error("SoBuildInfoMap", "loadComponentSo error:%s" + e);
            }
        }
    }

    /**
     * A later entry with the same soName or uniqueName overwrites the earlier one in each map.
     */
    private static void registerSoInfo(SoBuildInfo soBuild) {
        PddSoLoader.putLibToVersion(soBuild.soName, soBuild.virtualVersion);
        if (!TextUtils.isEmpty(soBuild.compatVersion)) {
            PddSoLoader.putLibVersionCandidates(soBuild.soName, soBuild.compatVersion);
        }
        SafeCollections.put(infoByUniqueName, soBuild.uniqueName, soBuild);
        SafeCollections.put(infoByName, soBuild.soName, soBuild);
    }

    /**
     * Returns null for a null or unknown name, a type other than 2, or a result failing isValid;
     * otherwise copies name, virtual version, md5 and version.
     */
    static BuildInSoInfo getBuildInSoInfo(String soName) {
        if (soName == null) {
            return null;
        }
        SoBuildInfo soBuildInfo = SafeCollections.get(getInfoByName(), soName);
        if (soBuildInfo == null) {
            return null;
        }

        if (soBuildInfo.soBuildType != 2) {
            return null;
        }

        BuildInSoInfo buildInSoInfo = new BuildInSoInfo();
        buildInSoInfo.soName = soBuildInfo.soName;
        buildInSoInfo.vVersion = soBuildInfo.virtualVersion;
        buildInSoInfo.md5 = soBuildInfo.md5;
        buildInSoInfo.version = soBuildInfo.version;
        if (!buildInSoInfo.isValid()) {
            return null;
        }
        return buildInSoInfo;
    }

    public static void init() {
        ensureInitialized();
    }

    /**
     * 根据so的Name解析so的信息，如果没有在SoBuildInfo里出现，需要初始化SoBuildInfoMap
     */
    public static void parseSoBuildInfoByName(String soName) {
        // Once the full load is done this is a no-op. Registering a single library here does not
        // set the flag, so a later ensureInitialized still runs the full load.
        if (initialized) {
            return;
        }

        if (infoByName.containsKey(soName)) {
            return;
        }

        SoBuildInfo soBuildInfo;
        if (ProcessUtil.is64Bit()) {
            // 64-bit processes look the name up through findSoInfoForAbi, others through
            // findSoInfo.
            soBuildInfo = AppBuildConfig.findSoInfoForAbi(soName);
        } else {
            soBuildInfo = AppBuildConfig.findSoInfo(soName);
        }

        if (soBuildInfo != null) {
            Logger2.info("SoBuildInfoMap", "parseSoBuildInfoByName " + soName);
            registerSoInfo(soBuildInfo);
            if (soBuildInfo.soBuildType != 2) {
                PddSoLoader.addBuildInSo(soBuildInfo.soName);
            }
        } else {
            Logger2.info("SoBuildInfoMap", "parseSoBuildInfoByName all");
            // A name AppBuildConfig cannot resolve on its own triggers the full load instead.
            ensureInitialized();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
