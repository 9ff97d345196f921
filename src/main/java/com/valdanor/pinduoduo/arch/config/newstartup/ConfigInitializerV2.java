/*
 * Loads a bundled, AES-encrypted backup configuration from app assets and hands it to the config
 * provider at startup. The names of the config asset and of a JSON meta asset are chosen by
 * whether the Foundation environment is production. init reads the asset bytes, decrypts them with
 * a key from the remote-config provider, then passes the plaintext to ConfigProvider.parseAsync,
 * whose completion callback reports ReadyToUpdate to the caller. Each stage's elapsed time is
 * logged through logStartupCost, and an empty result from reading or decrypting aborts with an
 * exception. The meta asset is read separately through a supplier that getBackupCvv calls, and any
 * failure there yields an empty meta.
 */
package com.valdanor.pinduoduo.arch.config.newstartup;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.RemoteConfigUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.provider.ConfigProvider;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.IOException;
import java.io.Serializable;

import javax.crypto.spec.SecretKeySpec;

public class ConfigInitializerV2 {
    private static final String LOG_TAG = "PinRC.ConfigInitializerV2";

    private static final String PROD_ASSET_KEY = "A94/A25";
    private static final String TEST_ASSET_KEY = "3BB/A25";
    private static final String PROD_META_KEY = "A94/CDA";
    private static final String TEST_META_KEY = "3BB/CDA";

    private final ConfigProvider configProvider;

    /**
     * Supplier for the parsed meta asset, wrapped with Functions.cache. Each shown failure path
     * (null bytes, a null parse result, an IOException) returns an empty meta instead of throwing.
     */
    private final Supplier<BackupConfigMeta> backupMetaSupplier;

    ConfigInitializerV2() {
        configProvider = ConfigProvider.get();
        backupMetaSupplier = Functions.cache(new Supplier<BackupConfigMeta>() {
            @Override
            public BackupConfigMeta get() {
                final Foundation foundation = Foundation.instance();
                final String backupMetaKey = foundation.environment().isProd() ? PROD_META_KEY : TEST_META_KEY;
                try {
                    final byte[] metaProtoBytes = MUtils.readAssetBytes(backupMetaKey);
                    if (metaProtoBytes != null) {
                        // Bytes are decoded with the platform default charset before Gson parsing.
                        final BackupConfigMeta backupConfigMeta = GsonUtil.fromJson(new String(metaProtoBytes), BackupConfigMeta.class);
                        if (backupConfigMeta != null) {
                            Logger2.i(LOG_TAG, "BackupConfigMeta: " + backupConfigMeta.toString());
                            return backupConfigMeta;
                        } else {
                            return BackupConfigMeta.empty();
                        }
                    } else {
                        Logger2.e(LOG_TAG, "read empty backupMeta info");
                        return BackupConfigMeta.empty();
                    }
                } catch (IOException e) {
                    Logger2.e(LOG_TAG, "read backupMeta fail.", e);
                }
                return BackupConfigMeta.empty();
            }
        });
    }

    /**
     * Returns null when the meta asset was missing, unparsable or failed to read, because the
     * empty meta leaves cvv unset.
     */
    public String getBackupCvv() {
        return backupMetaSupplier.get().cvv;
    }

    void init(final InitCallback callback) throws Exception {
        loadConfig(callback);
    }

    /**
     * The steps must run in order: read, then decrypt, then parse. A null or zero-length result at
     * either of the first two stages throws, so parseAsync and the callback are never reached. The
     * last logged cost covers only the time spent inside the parseAsync call.
     */
    private void loadConfig(final InitCallback callback) throws Exception {
        long start = SystemClock.elapsedRealtime();
        byte[] backupConfig = readAssetConfig();
        RemoteConfigUtil.logStartupCost("read_asset_config", start);
        if (backupConfig == null || backupConfig.length <= 0) {
            throw new IOException("readAssetConfig fails");
        }
        start = SystemClock.elapsedRealtime();
        backupConfig = decryptConfig(backupConfig);
        RemoteConfigUtil.logStartupCost("decrypt_local_config", start);
        if (backupConfig == null || backupConfig.length <= 0) {
            throw new Exception("decrypt backupConfig fails.");
        }
        start = SystemClock.elapsedRealtime();
        // ReadyToUpdate is reported only from this completion callback, so the caller learns of
        // readiness through onDone rather than from init returning.
        configProvider.parseAsync(backupConfig, new ConfigCallback() {
            @Override
            public void onDone() {
                Logger2.i(LOG_TAG, "configInMemoryProvider onInit");
                callback.onState(InitCode.ReadyToUpdate);
            }
        });
        RemoteConfigUtil.logStartupCost("config_in_memory_provider_init", start);
    }

    private byte[] readAssetConfig() {
        final Foundation foundation = Foundation.instance();
        final String assetsKey = foundation.environment().isProd() ? PROD_ASSET_KEY : TEST_ASSET_KEY;
        // Starts as an empty array so that an IOException yields zero length, which loadConfig
        // rejects. A null from readAssetBytes is passed through and rejected the same way.
        byte[] backupConfig = new byte[]{};
        try {
            backupConfig = MUtils.readAssetBytes(assetsKey);
        } catch (IOException e) {
            Logger2.e(LOG_TAG, "process Backup fail", e);
        }
        return backupConfig;
    }

    private byte[] decryptConfig(byte[] config) {
        // With an empty key, a GetSecretKeyFail report is sent and an empty array is returned,
        // which makes loadConfig throw.
        final String key = RemoteConfig.getRcProvider().getSecretKey(2);
        byte[] configBytes;
        if (TextUtils.isEmpty(key)) {
            MReporter.report(ErrorCode.GetSecretKeyFail.code, "get assets secret key empty");
            Logger2.e(LOG_TAG, "get secret key empty");
            return new byte[]{};
        }
        // The key string's bytes, in the default charset, are used directly as the AES key, so
        // their count sets the key length. Decryption then uses PKCS5 padding.
        final SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "AES");
        // aes解密
        configBytes = MUtils.aesDecryptPkcs5(config, secret);
        return configBytes;
    }

    interface InitCallback {
        void onState(InitCode code);
    }

    /**
     * Of these values, the shown code sends only ReadyToUpdate.
     */
    enum InitCode {
        Start,
        ReadyToUpdate,
    }

    /**
     * Fields map to JSON names through SerializedName. An empty instance has null strings and
     * isPartBackup set to false.
     */
    private static class BackupConfigMeta implements Serializable {
        @SerializedName("cv")
        public String cv;
        @SerializedName("cvv")
        public String cvv;
        @SerializedName("isPartBackup")
        public boolean isPartBackup;

        @Override
        public String toString() {
            return "BackupConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv='" + cvv + '\'' +
                    ", isPartBackup='" + isPartBackup + '\'' +
                    '}';
        }

        public static BackupConfigMeta empty() {
            return new BackupConfigMeta();
        }
    }
}
