/*
 * Decides, from a remote map of library name to expected version, which bundled native libraries
 * need a newer copy, then fetches them. loadSoFixConfig reads the map and keeps the names that
 * have build info and that the version comparison flags. fetchSoFixes checks the on-disk library
 * directories through findMatchingSoVersion, skips libraries that already have a matching copy,
 * and fetches the rest one by one. Each start and result is reported through SoMonitorReporter.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.ProcessUtil;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.so.SoBuildInfoMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SoAdvancedFix {
    private static final String TAG = "SoAdvancedFixTask";

    /**
     * 自定义修复
     */
    static void loadSoFixConfig() {
        // Exceptions from reading, parsing or fetching are logged here and do not reach the
        // caller.
        try {
            // 64-bit and 32-bit processes read separate keys, and a missing key falls back to an
            // empty string.
            String configKey = ProcessUtil.is64Bit() ? "component.dynamic_so_fix_6910_v64" : "component.dynamic_so_fix_6910_v7a";
            String configStr = ConfigServiceProxy.getInstance().getConfiguration(configKey, "");
            Logger2.info(TAG, "loadSoFixConfig configStr:" + configStr);
            Map<String, String> configMap = JSONFormatUtils.fromJsonWithType(configStr, new TypeToken<Map<String, String>>() {
            });
            if (configMap == null || configMap.isEmpty()) {
                return;
            }
            List<Pair<SoBuildInfo, String>> fixSoSet = new ArrayList<>();
            for (String soName : configMap.keySet()) {
                String expectVersion = SafeCollections.get(configMap, soName);
                // An empty name or an empty expected version skips just that entry.
                if (TextUtils.isEmpty(soName) || TextUtils.isEmpty(expectVersion)) {
                    continue;
                }
                // Only names in the build-info map can be fixed, because the fix needs their
                // bundled version and virtual version.
                SoBuildInfo info = SafeCollections.get(SoBuildInfoMap.getInfoByName(), soName);
                if (info == null) {
                    continue;
                }
                // findMatchingSoVersion rejects a directory with this same comparison, so a queued
                // library counts as fixed only when a directory's version no longer trips it.
                if (DynamicSoHelper.isNewerVersionString(info.version, expectVersion)) {
                    fixSoSet.add(new Pair<>(info, expectVersion));
                }
            }
            if (fixSoSet.isEmpty()) {
                return;
            }
            fetchSoFixes(fixSoSet);
        } catch (Exception e) {
            Logger2.error(TAG, "checkSoFixConfig", e);
        }
    }

    private static void fetchSoFixes(List<Pair<SoBuildInfo, String>> fixSoSet) {
        // Without any library directory or a root path, nothing can be checked or fetched, so the
        // whole set is dropped.
        String[] soDirNames = DynamicSOTask.getSoDirNames();
        if (soDirNames.length == 0) {
            return;
        }
        final String soDirPath = PddSoLoader.getSoDirPath();
        if (TextUtils.isEmpty(soDirPath)) {
            return;
        }
        Iterator<Pair<SoBuildInfo, String>> iterator = SafeCollections.iterator(fixSoSet);
        while (iterator.hasNext()) {
            Pair<SoBuildInfo, String> pair = iterator.next();
            final SoBuildInfo buildInfo = pair.first;
            final String expectVersion = pair.second;
            // A matching directory already on disk means no fetch and no start report for this
            // library.
            final Pair<Boolean, String> existResult = findMatchingSoVersion(soDirNames, soDirPath, buildInfo, expectVersion);
            if (NullUnboxGuard.unboxBoolean(existResult.first)) {
                Logger2.info(TAG, "checkFetch soName:" + buildInfo.soName + ",target version:" + expectVersion +
                        ",already find version:" + existResult.second);
                continue;
            }
            Logger2.info(TAG, "checkFetch soName:" + buildInfo.soName + ",target version:" + expectVersion +
                    ",start");
            SoMonitorReporter.reportSoAdvancedFix("start", buildInfo, expectVersion, null);
            // The callback checks the disk again, because a ready signal alone does not prove that
            // the expected version arrived.
            DynamicSOTask.checkAndFetchSoImpl(
                    Arrays.asList(buildInfo.soName),
                    new DynamicSOTask.SoFetchCallback() {
                        @Override
                        public void onSoReady(String soName) {
                            // Directory names are listed again because the fetch may have added a
                            // directory. The root path taken before the fetch is reused.
                            Pair<Boolean, String> result = findMatchingSoVersion(DynamicSOTask.getSoDirNames(), soDirPath, buildInfo, expectVersion);
                            Logger2.info(TAG, "checkFetch soName:" + buildInfo.soName + ",result:" + result.first + ",target version:" + expectVersion +
                                    ",find version:" + result.second);
                            // fake_success means the fetch reported ready, but no directory held
                            // both an accepted version and the .so file.
                            SoMonitorReporter.reportSoAdvancedFix(NullUnboxGuard.unboxBoolean(result.first) ? "success" : "fake_success", buildInfo,
                                    expectVersion, result.second);
                        }

                        @Override
                        public void onSoFail(String soName, String errMsg) {
                        }
                    },
                    "BS", true, true,
                    20000L, true);
        }
    }

    /**
     * Returns (true, version) for the first directory that has the prefix, passes the version
     * check and holds the .so file. Otherwise it returns (false, "").
     */
    private static Pair<Boolean, String> findMatchingSoVersion(String[] soDirNames, String soDirPath, SoBuildInfo buildInfo, String expectVersion) {
        // For soName foo and virtualVersion 3, the prefix is libfoo_3_. libfoo_3_a matches and
        // libfoo_4_a does not, and the file looked for inside is libfoo.so.
        final String soDirPrefix = "lib" + buildInfo.soName + "_" + buildInfo.virtualVersion + "_";
        for (String soDirName : soDirNames) {
            if (!soDirName.startsWith(soDirPrefix)) {
                continue;
            }
            String tempVersion = DynamicSOTask.getVersionFromDir(soDirPath + "/" + soDirName);
            if (DynamicSoHelper.isNewerVersionString(tempVersion, expectVersion)) {
                continue;
            }
            File soFile = new File(soDirPath + "/" + soDirName, "lib" + buildInfo.soName + ".so");
            if (SafeCollections.exists(soFile)) {
                return new Pair<>(true, tempVersion);
            }
        }
        return new Pair<>(false, "");
    }
}
