/*
 * Looks up the patch upgrade info for the running build from remote configuration.
 * readTinkerConfig picks a configuration key from the APK architecture via resolveConfigKey.
 * readConfig fetches that key's value, which is a JSON object mapping internal build numbers to
 * JSON-encoded patch info strings. It then decodes the entry for this app's internal number into a
 * PatchUpgradeInfo. A missing value, a missing entry or a parse failure yields null, and each
 * outcome is logged.
 */
package com.valdanor.pinduoduo.upgrade.config;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.config.ConfigServiceProxy;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.upgrade.log.UpgradeLogger;
import com.valdanor.pinduoduo.patch.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.util.ApkArchUtil;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * TinkerConfigReader reads the tinker patch info from the configuration.
 */
public class TinkerConfigReader {

    /**
     * Memoised configuration key; empty means not yet resolved, so an unrecognised architecture
     * leaves it empty and the lookup is redone on every call.
     */
    private static String cachedKey = "";

    /**
     * read patch map config
     * <p>
     * 读取 configuration 里的补丁信息。
     *
     * @param configKey configuration 的 key
     * @return PatchUpgradeInfo 补丁信息
     */
    private static PatchUpgradeInfo readConfig(final String configKey) {
        UpgradeLogger.log("Upgrade.CommonReadConfig", "readConfigV2 start, key:" + configKey);
        // An empty default makes an absent key fall into the null-logging branch below rather than
        // reaching the JSON parser.
        String patchMapStr = ConfigServiceProxy.getInstance().getConfiguration(configKey, "");
        if (!TextUtils.isEmpty(patchMapStr)) {
            try {
                UpgradeLogger.log("Upgrade.CommonReadConfig",
                        "[readConfigV2, key=" + configKey + "] " + patchMapStr);
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                // The value is encoded on two levels: the outer object is parsed as
                // string-to-string, for example key 100 mapping to a string that itself holds a
                // JSON object, and that inner string is parsed again below.
                Map<String, String> patchMap = Foundation.instance().resourceSupplier().safeGson().get().fromJson(patchMapStr, type);
                if (patchMap != null) {
                    UpgradeLogger.log("Upgrade.CommonReadConfig", "[readConfigV2, patchMap] resolve success");
                    // Concatenating with an empty string turns the internal number into the string
                    // form used as the map key, so a build numbered 100 looks up the key 100.
                    String internalNo = "" + Foundation.instance().appTools().internalNo();
                    if (patchMap.containsKey(internalNo)) {
                        String patchInfoStr = SafeCollections.get(patchMap, internalNo);
                        UpgradeLogger.log("Upgrade.CommonReadConfig", "[readConfigV2, internalNo = " + internalNo + ", patchInfoStr:]" + patchInfoStr);
                        PatchUpgradeInfo upgradeBean = Foundation.instance().resourceSupplier().safeGson().get().fromJson(
                                patchInfoStr, PatchUpgradeInfo.class);
                        if (upgradeBean != null) {
                            UpgradeLogger.log("Upgrade.CommonReadConfig",
                                    "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] resolve success");
                            return upgradeBean;
                        } else {
                            UpgradeLogger.log("Upgrade.CommonReadConfig",
                                    "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] resolve error");
                        }
                    } else {
                        UpgradeLogger.log("Upgrade.CommonReadConfig",
                                "[readPatchMap, internalNo = " + internalNo + "] null");
                    }
                } else {
                    UpgradeLogger.log("Upgrade.CommonReadConfig",
                            "[readConfigV2, patchMap] resolve error");
                }
            } catch (Exception e) {
                UpgradeLogger.log("Upgrade.CommonReadConfig", "[readConfigV2] resolve Json error, patchMapStr:" + patchMapStr);
            }
        } else {
            UpgradeLogger.log("Upgrade.CommonReadConfig", "[readConfigV2, key=" + configKey + "] null.");
        }

        return null;
    }

    /**
     * 读取当前 apk 架构对应的补丁配置信息。
     *
     * @return PatchUpgradeInfo 补丁信息
     */
    public static PatchUpgradeInfo readTinkerConfig() {

        UpgradeLogger.log("Upgrade.CommonReadConfig",
                "readTinkerConfig start.");

        PatchUpgradeInfo patchMap = readConfig(resolveConfigKey());
        return patchMap == null ? null : patchMap;
    }

    /**
     * Maps the APK architecture to its configuration key: ARM32, ARM64 and ALL each get their own
     * key. Any other value, including the empty string ApkArchUtil returns when multi-architecture
     * support is switched off, leaves the key empty and uncached.
     */
    private static String resolveConfigKey() {
        if (!TextUtils.isEmpty(cachedKey)) {
            return cachedKey;
        }

        String apkArch = ApkArchUtil.getApkArch();
        switch (apkArch) {
            case "ARM32":
                cachedKey = "upgrade.tinkerPatchInfos";
                break;
            case "ARM64":
                cachedKey = "upgrade.tinkerPatchInfos_arm64";
                break;
            case "ALL":
                cachedKey = "upgrade.tinkerPatchInfos_all";
                break;
            default:
                break;
        }
        return cachedKey;
    }
}
