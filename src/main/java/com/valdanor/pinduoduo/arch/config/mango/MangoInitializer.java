/*
 * Decides at startup how the in-memory config store is seeded: from the config already on disk,
 * from the preset bundled in assets, or from a merge of both. init compares the local version from
 * LocalConfigFile with the preset version read from a meta JSON asset, then runs exactly one
 * branch. The preset path decrypts the asset, loads it into ConfigInMemoryProvider and writes it
 * back to disk. The merge path layers local entries over preset entries. Production and test
 * environments read from different asset folders.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.BaseComponentLoggerUtil;
import com.valdanor.pinduoduo.arch.config.mango.bean.ConfigBean;
import com.valdanor.pinduoduo.arch.config.mango.bean.FullValue;
import com.valdanor.pinduoduo.arch.config.mango.bean.LocalConfigVer;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.Loggers;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Choose path and process local config or preset config
 *
 */

public class MangoInitializer {
    private Loggers.TagLogger logger = BaseComponentLoggerUtil.getLogger("Mango.MangoInitializer");
    private Supplier<Gson> gson;
    private final ConfigInMemoryProvider configInMemoryProvider;
    private final Supplier<PresetConfigMeta> presetMetaSupplier;

    /**
     * Each asset has a prod copy and a test copy; readAssetConfig and the meta supplier choose
     * between them through Foundation's environment isProd.
     */
    private static final String PATH_PRESET_CONFIG = "mango_preset_config/mango_config.json";
    private static final String PATH_PRESET_CONFIG_META = "mango_preset_config/mango_config_meta.json";

    private static final String PATH_TESTING_PRESET_CONFIG = "mango_preset_config_test/mango_config.json";
    private static final String PATH_TESTING_PRESET_CONFIG_META = "mango_preset_config_test/mango_config_meta.json";

    /**
     * KV key holding the app versionName for which usePreset last loaded the preset, so a later
     * start on the same app version skips the preset path.
     */
    private static final String KEY_LAST_APPLY_PRESET_APP_VERSION = "key_last_apply_preset_app_version";

    MangoInitializer() {
        gson = Foundation.instance().resourceSupplier().safeGson();
        this.configInMemoryProvider = ConfigInMemoryProvider.get();
        this.presetMetaSupplier = Functions.cache(new Supplier<PresetConfigMeta>() {
            @Override
            public PresetConfigMeta get() {
                String metaPath = Foundation.instance().environment().isProd() ? PATH_PRESET_CONFIG_META : PATH_TESTING_PRESET_CONFIG_META;
                try {
                    byte[] fileContent = MUtils.readFromAsset(metaPath);
                    // A null read yields an empty meta rather than null, and its null cv makes the
                    // parser CvParser.empty(); Gson itself may still return null, which init
                    // checks for.
                    if (null != fileContent) {
                        String contentJson = new String(fileContent);
                        PresetConfigMeta presetConfigMeta = gson.get().fromJson(contentJson, PresetConfigMeta.class);
                        if (null != presetConfigMeta) {
                            logger.i("PresetConfigMeta: " + presetConfigMeta.toString());
                        }
                        return presetConfigMeta;
                    } else {
                        logger.e("read empty presetMeta info");
                        return PresetConfigMeta.empty();
                    }
                } catch (IOException e) {
                    logger.e("read presetMeta fail.", e);
                    return PresetConfigMeta.empty();
                }
            }
        });
    }

    void init() {
        LocalConfigVer localCv = LocalConfigFile.get().getLocalVersion();

        boolean useMigrationInIfNeeded = false;
        boolean useLocal = false;
        boolean useMerge = false;

        // An invalid local version always leads to usePreset, since every flag stays false. A
        // valid local version with a missing or invalid preset applies nothing. Only when both are
        // valid are the two CvParsers compared.
        if (!localCv.isValid()) {
            logger.i("localCv is empty or inValid");
            useLocal = false;
        } else if (null == presetMetaSupplier.get() || (!presetMetaSupplier.get().cvParser.get().isValid())) {
            logger.i("Preset is invalid");
            useMigrationInIfNeeded = true;
        } else {
            CvParser localCvParser = localCv.getParser().get();
            CvParser presetCvParser = presetMetaSupplier.get().cvParser.get();

            // Local wins when its parser equals the preset's or when compare returns true;
            // otherwise needToMerge chooses between merging and taking the preset.
            if (localCvParser.equals(presetCvParser) || localCvParser.compare(presetCvParser)) {
                logger.i("localCv >= presetCv");
                useLocal = true;
            } else if (needToMerge(localCvParser, presetCvParser)) {
                logger.i("presetCv and localCv has different appVer, Merge config");
                useMerge = true;
            } else {
                logger.i("presetCv is larger than local");
                useLocal = false;
            }
        }

        if (useMigrationInIfNeeded) {
            // Nothing to apply
        } else if (useLocal) {
            // The number passed to CoreCostMonitor.initType records which path ran: 1 for local, 2
            // for merge, 0 for preset.
            CoreCostMonitor.initType(1);
            this.useLocal();
        } else if (useMerge) {
            CoreCostMonitor.initType(2);
            this.mergeLocalInPreset();
        } else {
            CoreCostMonitor.initType(0);
            this.usePreset();
        }
    }

    /**
     * 消除之前的本地数据, 换以Preset数据进行初始化启动
     */
    private void usePreset() {
        long startTime = SystemClock.uptimeMillis();
        // The marker is written only after the preset has been decrypted and loaded into memory,
        // so a failed read or decrypt is retried on the next start, while a failed disk save still
        // counts as applied.
        String lastPresetAppVer = Initializer.getMangoKv().get(KEY_LAST_APPLY_PRESET_APP_VERSION, "");
        String currentAppVersion = Foundation.instance().appTools().versionName();
        if (currentAppVersion.equals(lastPresetAppVer)) {
            logger.i("Preset has been applied before, skip #usePreset. lastPresetAppVer: %s; processName: %s",
                    lastPresetAppVer, Foundation.instance().appTools().processName());
            return;
        }

        byte[] assetConfig = readAssetConfig(false);
        if (null != assetConfig && assetConfig.length > 0) {
            // The decrypted bytes feed the in-memory provider, but the still-encrypted asset bytes
            // are what get saved to LocalConfigFile, together with the preset cv and cvv.
            byte[] presetConfig = MUtils.decryptLocalConfig(assetConfig);
            if (null != presetConfig && presetConfig.length > 0) {
                this.configInMemoryProvider.init(presetConfig, null);
                Initializer.getMangoKv().put(KEY_LAST_APPLY_PRESET_APP_VERSION, currentAppVersion);

                logger.i("Save Preset config into Local. process: " + Foundation.instance().appTools().processName());
                try {
                    LocalConfigFile.get().saveData(assetConfig, true, presetMetaSupplier.get().cv, presetMetaSupplier.get().cvv);
                } catch (Throwable e) {
                    logger.e("Save preset Error: " + e.getMessage());
                }
                long cost = SystemClock.uptimeMillis() - startTime;
                logger.i("init config by Preset config. cost: " + cost);
            } else {
                logger.e("decrypt presetConfig fail.");
            }
        } else {
            logger.e("read empty assetConfig");
        }
    }

    private void useLocal() {
    }

    /**
     * Merge is chosen only when the preset belongs to a newer app version yet carries an older
     * config version. For example, preset appVer 620 against local 610, with preset cvv 5 against
     * local cvv 8, gives true; with preset cvv 9 it gives false and init takes the preset.
     */
    private boolean needToMerge(CvParser local, CvParser preset) {
        if (Util.fastLong(preset.appVer()) > Util.fastLong(local.appVer()) // preset appVer > local appVer
                && Util.fastLong(presetMetaSupplier.get().cvv) < Util.fastLong(LocalConfigFile.get().getLocalVersion().cvv)) // preset vv < local vv
            return true;
        else
            return false;
    }

    /**
     * merge Local in Preset
     */
    private void mergeLocalInPreset() {
        long startTime = SystemClock.elapsedRealtime();

        // Preset keys go in first so that local entries put afterwards replace them; a local entry
        // that is null or fails meetAppVerLimit leaves the preset value in place. For example,
        // preset {a:1, b:2} and local {b:3, c:4}, with c failing the limit, yield {a:1, b:3}.
        Map<String, FullValue> mergeContent = new HashMap<>();

        byte[] presetBytes = readAssetConfig(true);
        // readAssetConfig(true) hands back decrypted JSON, and the local data from loadData(true)
        // is parsed the same way; a side that is absent simply contributes no entries.
        ConfigBean presetBean = null != presetBytes ? gson.get().fromJson(new String(presetBytes), ConfigBean.class) : null;

        if (presetBean != null && null != presetBean.configs)
            mergeContent.putAll(presetBean.configs);

        byte[] localCfgBytes = LocalConfigFile.get().loadData(true);
        ConfigBean localBean = null != localCfgBytes ? gson.get().fromJson(new String(localCfgBytes), ConfigBean.class) : null;
        if (null != localBean && null != localBean.configs) {
            // Local覆盖Preset
            for (Map.Entry<String, FullValue> item : localBean.configs.entrySet()) {
                if (null != item.getValue() && item.getValue().meetAppVerLimit()) {
                    mergeContent.put(item.getKey(), item.getValue());
                }
            }
        }

        this.configInMemoryProvider.init(mergeContent, null);

        Util.printStartupCost("merge_local_in_preset", startTime);
    }


    /**
     * With isMergeUse the asset is decrypted before it is returned; otherwise the raw bytes are
     * returned for usePreset to decrypt and persist. An IOException leaves an empty array, while a
     * null read passes through as null; usePreset guards against both.
     */
    private byte[] readAssetConfig(boolean isMergeUse) {
        String presetConfigPath = Foundation.instance().environment().isProd() ? PATH_PRESET_CONFIG : PATH_TESTING_PRESET_CONFIG;
        byte[] readBytes = new byte[0];
        try {
            readBytes = MUtils.readFromAsset(presetConfigPath);
            if (isMergeUse) {
                // Merge callers get the decrypted content
                return MUtils.decryptLocalConfig(readBytes);
            }
        } catch (IOException e) {
            logger.i("process Preset fail", e);
        }
        return readBytes;
    }

    /**
     * Bean for the preset meta JSON: cv is the config version parsed by CvParser, and cvv is
     * compared numerically in needToMerge and saved with the preset.
     */
    private static class PresetConfigMeta implements Serializable {
        @SuppressWarnings("unused")
        @SerializedName("cv")
        public String cv;
        @SuppressWarnings("unused")
        @SerializedName("cvv")
        public String cvv;

        /**
         * The inner supplier reads cv when it runs and falls back to CvParser.empty() when the
         * JSON had no cv.
         */
        Supplier<CvParser> cvParser = Functions.cache(new Supplier<CvParser>() {
            @Override
            public CvParser get() {
                return cv != null ? new CvParser(cv) : CvParser.empty();
            }
        });

        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv=" + cvv +
                    '}';
        }

        /**
         * A meta whose cv and cvv are null, returned when the asset cannot be read.
         */
        public static PresetConfigMeta empty() {
            return new PresetConfigMeta();
        }
    }
}
