/*
 * Loads the preset configuration that ships in the app's assets, picks production or testing asset
 * paths from the environment, decrypts it and hands it to the in-memory provider. A supplier
 * wrapped by Functions.cache parses the companion meta JSON into cv, cvv and a part-preset flag,
 * and both usePreset and getPresetCvv read it. init runs usePreset, which reads the encrypted
 * bytes, decrypts a copy and passes the plain bytes to ConfigInMemoryProvider.init. That
 * provider's callback saves the still-encrypted bytes and meta versions to LocalConfigFile for a
 * full preset, then reports ReadyToUpdate to the caller's listener. Read or decrypt failures are
 * thrown out of init.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.util.ControlCenterHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;

public class MangoInitializerV2 {
    private static final String TAG = "Mango.MangoInitializer2";

    private static final String PATH_PRESET_CONFIG_META = "mango_preset_config/mango_config_meta.json";

    private static final String PATH_PRESET_CONFIG = "mango_preset_config/mango_config.json";

    private static final String PATH_TESTING_PRESET_CONFIG_META = "mango_preset_config_test/mango_config_meta.json";

    private static final String PATH_TESTING_PRESET_CONFIG = "mango_preset_config_test/mango_config.json";

    /**
     * Every path returns a non-null meta: when the asset is absent, parses to null or cannot be
     * read, an empty meta (null cv and cvv, isPartPreset false) is returned instead.
     */
    private final Supplier<MangoInitializerV2.PresetConfigMeta> presetMetaSupplier =
            Functions.cache(new Supplier<PresetConfigMeta>() {
                @Override
                public PresetConfigMeta get() {
                    String presetPathConfigMeta = Foundation.instance().environment()
                            .isProd()? PATH_PRESET_CONFIG_META :PATH_TESTING_PRESET_CONFIG_META;
                    byte[] bytes = null;
                    try {
                        bytes = MUtils.readFromAsset(presetPathConfigMeta);
                        if (bytes != null) {
                            // new String(bytes) decodes with the platform default charset.
                            MangoInitializerV2.PresetConfigMeta meta = GsonUtil.fromJson(new String(bytes), MangoInitializerV2.PresetConfigMeta.class);
                            if (meta != null) {
                                Logger.i(TAG, "PresetConfigMeta: " + meta.toString() );
                                return meta;
                            }
                            return MangoInitializerV2.PresetConfigMeta.empty();
                        }
                        Logger.e(TAG, "read empty presetMeta info");
                        return MangoInitializerV2.PresetConfigMeta.empty();
                    } catch (IOException e) {
                        Logger.i(TAG, "read presetMeta fail.", e);
                    }
                    return MangoInitializerV2.PresetConfigMeta.empty();
                }
            });
    private final ConfigInMemoryProvider configInMemoryProvider = ConfigInMemoryProvider.get();

    /**
     * Package-private; MangoManagerImplV2 creates one per background init run.
     */
    MangoInitializerV2() {}

    /**
     * Returns null when the meta fell back to the empty instance.
     */
    public String getPresetCvv() {
        return this.presetMetaSupplier.get().cvv;
    }

    /**
     * Notified only from the in-memory provider's init callback in usePreset.
     */
    interface OnMangoInitListener {
        void onInit(MangoInitializerV2.InitCode initCode);
    }

    /**
     * Start is the manager's initial state; ReadyToUpdate is sent once the preset has been
     * handled, and it unlocks updates in the manager.
     */
    enum InitCode {
        Start,
        ReadyToUpdate,
    }


    void init(MangoInitializerV2.OnMangoInitListener listener) throws Exception {
            usePreset(listener);
    }

    private void usePreset(final MangoInitializerV2.OnMangoInitListener listener) throws Exception {
        long start = SystemClock.elapsedRealtime();
        // Kept encrypted (needDecrypt false) because the encrypted bytes are what gets saved to
        // LocalConfigFile later, while a separately decrypted copy goes into memory.
        final byte[] encrypted = readAssetConfig(false);
        Util.printStartupCost("read_asset_config", start);
        // readAssetConfig swallows IOException and returns an empty array, so an empty result here
        // stands for a read failure and is turned into an exception.
        if (encrypted == null || encrypted.length <= 0) {
            throw new IOException("readAssetConfig fails");
        }
        start = SystemClock.elapsedRealtime();
        byte[] presetConfig = MUtils.decryptPresetConfig(encrypted);
        Util.printStartupCost("decrypt_local_config", start);
        if (presetConfig == null || presetConfig.length <= 0) {
            throw new Exception("decrypt presetConfig fails.");
        }
        start = SystemClock.elapsedRealtime();
        configInMemoryProvider.init(presetConfig,  presetMetaSupplier.get().isPartPreset, new OnConfigInitListener() {
            @Override
            public void onInit() {
                // With the switch off, a non-main process returns before saving and before the
                // listener runs, so no ReadyToUpdate is reported from here in that process.
                if (!ControlCenterHelper.getControlCenter().openTitanUpdateConfigSwitch()) {
                    if (!MUtils.isMainProcess()) {
                        return;
                    }
                }
                try {
                    // Only a full preset is written to the local file together with the meta's cv
                    // and cvv; a partial preset is just logged.
                    if (!presetMetaSupplier.get().isPartPreset) {
                        LocalConfigFile
                                .get()
                                .saveData(encrypted, true, presetMetaSupplier.get().cv, presetMetaSupplier.get().cvv);
                    }else {
                        Logger.i(TAG, "usePreset is part preset");
                    }
                }catch (Throwable t) {
                    Logger.e(TAG, "Save preset Error: " + t.getMessage());
                }finally {
                    // In finally so the listener hears ReadyToUpdate even when saving the preset
                    // throws.
                    listener.onInit(MangoInitializerV2.InitCode.ReadyToUpdate);
                }
            }
        });
        Util.printStartupCost("config_in_memory_provider_init", start);
    }

    /**
     * Returns the raw asset bytes, or an empty array when the read throws IOException; with
     * needDecrypt true the bytes would also be decrypted inside the same try.
     */
    private byte[] readAssetConfig(boolean needDecrypt) {
        String presetConfigPath = Foundation.instance().environment()
                .isProd()? PATH_PRESET_CONFIG :PATH_TESTING_PRESET_CONFIG;
        byte[] bytes = new byte[0];
        try {
            bytes = MUtils.readFromAsset(presetConfigPath);
            if (needDecrypt) {
                bytes = MUtils.decryptPresetConfig(bytes);
            }
        } catch (IOException e) {
            Logger.i(TAG, "process Preset fail", e);
        }
        return bytes;
    }




    /**
     * Gson-mapped preset meta; a default-constructed instance has null strings and isPartPreset
     * false.
     */
    private static class PresetConfigMeta implements Serializable {

        @SerializedName("cv")
        public String cv;

        @SerializedName("cvv")
        public String cvv;

        @SerializedName("isPartPreset")
        public boolean isPartPreset;

        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv='" + cvv + '\'' +
                    ", isPartPreset='" + isPartPreset + '\'' +
                    '}';
        }

        public static MangoInitializerV2.PresetConfigMeta empty() {
            return new MangoInitializerV2.PresetConfigMeta();
        }
    }


}
