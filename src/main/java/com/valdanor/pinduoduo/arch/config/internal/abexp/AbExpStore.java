/*
 * Stores A/B experiment entries in an MMKV file and turns each stored JSON entity into an
 * ABExpItemWrapper, decrypting the value when the item is marked as encrypted. BaseStore drives
 * the work, and the overrides here supply the MMKV file, its error bookkeeping and its read/write
 * reporting. createSupplier parses each entity eagerly and uses decryptValue and getAesKey for
 * encrypted items, retrying a failed decryption once per key. Entities that can't be parsed map to
 * one shared empty wrapper, which isDefaultWrapper detects by identity.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.core.log.Logger2;
import com.valdanor.mobile.pddjson.PddJson;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.cache.LongVersionCache;
import com.valdanor.pinduoduo.arch.config.internal.pair.BaseStore;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

public class AbExpStore extends BaseStore<ABExpPairs.ABExpItemWrapper> {

    private static final String logTag = "PinRC.ABExpNewStore";
    public static final String updateFlagKey = "ab_exp_update_flag";

    /**
     * 解密密钥，获取为空时不缓存
     */
    private volatile Key aesKey;
    /**
     * Keys whose decryption has already been retried once; only createSupplier writes here and
     * nothing in this class clears it, so each key gets at most one retry for the lifetime of this
     * store.
     */
    private Map<String, Boolean> retryFlags = new ConcurrentHashMap<>();

    /**
     * Guards the one-time creation of aesKey in getAesKey.
     */
    private final Object keyLock = new Object();

    /**
     * Shared fallback returned for unparseable entities; isDefaultWrapper compares by reference,
     * so callers must get this exact instance, not an equal copy.
     */
    private ABExpPairs.ABExpItemWrapper defaultWrapper;

    /**
     * Fills in the BaseStore settings; cacheUpdateTime comes from the shared MMKV with an empty
     * default, and cacheHelper is the process-wide LongVersionCache singleton.
     */
    public AbExpStore() {
        super();
        this.migrateKey = updateFlagKey;
        this.updateTimeKey = "ab_exp_update_time";
        this.isAb = false;
        this.cacheUpdateTime = Initializer.getMyMMKV().get(updateTimeKey, "");
        this.defaultWrapper = new ABExpPairs.ABExpItemWrapper(new ArrayList<>());
        this.perfTracker = new FileLockHelper("exp_net_update_lock_prefix");
        this.cacheHelper = LongVersionCache.getInstance();
    }

    @Override
    public Supplier<MyMMKV> createMmkvSupplier() {
        // The same store name is passed to isMmkvDisabled, reloadCache and reportErrorCode, and
        // all four must stay identical for the error state to apply to this file.
        return RemoteConfig.getRcProvider().createKv("mango_ab_exp", true);
    }

    @Override
    public boolean isMmkvDisabled() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango_ab_exp");
    }

    @Override
    public void reloadCache() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab_exp");
    }

    @Override
    public void reportErrorCode(int errorCode) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab_exp", errorCode);
    }

    @Override
    public void checkWriteResult(MMKVDataWithCode mmkv, boolean isUpdate) {
        MMKVWriteReadRecord.getExpInstance().updateWriteRecord(mmkv, isUpdate);
    }

    @Override
    public void reportCacheState(boolean isCacheFileFull, boolean isCacheAutoDelete, boolean isFirstInit) {
        MMKVWriteReadRecord.getExpInstance().updateReadRecord(isCacheFileFull, isCacheAutoDelete, isFirstInit);
    }

    @Override
    public void reportChangedKeys(Set<String> changedKeys) {
        MMKVWriteReadRecord.getExpInstance().reportWriteErrorCodes(changedKeys);
        MMKVWriteReadRecord.getExpInstance().reportWrite();
    }

    @Override
    public void reportLoadResult(boolean isInit, String result, boolean autoDelete, boolean isCached, long loadCost, long open) {
        MMKVWriteReadRecord.getExpInstance().reportLoadData(isInit, result, autoDelete, isCached, loadCost, open);
    }

    @Override
    public void reportLocalDataError(String msg) {
        MMKVWriteReadRecord.getExpInstance().reportGetLocalDataError(msg);
    }

    @Override
    public void reportSaveError(String msg) {
        MMKVWriteReadRecord.getExpInstance().reportSaveFileFailed(msg);
    }

    /**
     * Parsing and decryption happen now, not when the supplier is called; the returned lambda only
     * hands back the captured result. A null entity yields defaultWrapper without reporting an
     * error.
     */
    @Override
    public Supplier<ABExpPairs.ABExpItemWrapper> createSupplier(String key, final String entity) {
        if (entity == null) {
            Logger2.warn(logTag, "parse entity is null");
            return () -> defaultWrapper;
        }

        ABExpPairs.ABExpItemWrapper parsed = PddJson.fromJson(entity, ABExpPairs.ABExpItemWrapper.class);

        // A parse failure is reported but not returned from here; it ends in the defaultWrapper
        // fallback further down.
        if (parsed == null || parsed.abExpItem == null) {
            MReporter.reportError(ErrorCode.ExpParseFailed.code, "exp from json failed", key);
        }

        // Only items with encrypt equal to 1 are decrypted; all others are returned as parsed.
        if (parsed != null && parsed.abExpItem != null && parsed.abExpItem.encrypt == 1) {
            try {
                String dataStr = decryptValue(parsed.abExpItem.value);
                Logger2.info(logTag, "key is: %s, parse decryptValue is: %s", key, dataStr);
                parsed.abExpItem.value = dataStr;
            } catch (Throwable e) {
                Logger2.error(logTag, "parse exception: ", e);
                // On the first failure for a key, the key is flagged and the method calls itself,
                // which re-parses the entity and tries decryption again; a second failure finds
                // the flag set and falls through. A null key gets no retry.
                if (key != null && !Boolean.TRUE.equals(SafeCollections.get(retryFlags,key))) {
                    SafeCollections.put(retryFlags,key, Boolean.TRUE);
                    Logger2.info(logTag, "retry decrypt key: " + key);
                    return createSupplier(key,entity);
                }
	        // Once the retry is used up, value and tag are cleared, so callers receive no value
	        // instead of the still-encrypted text.
	        parsed.abExpItem.value = null;
		parsed.abExpItem.tag = null;

                // The detail report carries the stack trace and the raw entity, so the failing
                // input can be seen.
                Map<String,String> ext = new HashMap<>();
                SafeCollections.put(ext, "exp_decrypt_error",Log.getStackTraceString(e));
                SafeCollections.put(ext, "exp_entity",entity);

                MReporter.reportErrorDetail(ErrorCode.ExpParseFailed.code,
                        "exp decrypt failed", key, ext);
            }
            ABExpPairs.ABExpItemWrapper defaultVal1 = Objects.nullToDefault(parsed,defaultWrapper);
            return () -> defaultVal1;
        }
        ABExpPairs.ABExpItemWrapper defaultVal2 = Objects.nullToDefault(parsed,defaultWrapper);
        return () -> defaultVal2;
    }

    /**
     * Base64-decodes the value, decrypts it with getAesKey and the common spec from MUtils, then
     * builds a String using the platform default charset. Each null step throws, so createSupplier
     * handles it like any other decryption error.
     */
    private String decryptValue(String value) throws Exception {
        if (value == null) {
            Logger2.warn(logTag, "decryptExpInfo value is null");
            throw new Exception("decryptExpInfo value is null");
        }
        byte[] dataArr = MUtils.decodeBase64(value);
        if (dataArr == null) {
            Logger2.warn(logTag,"decodeValue is null");
            throw new Exception("decodeValue is null");
        }
        byte[] decrypted = MUtils.aesDecrypt(dataArr, getAesKey(), MUtils.getCommonSpec());
        if (decrypted == null) {
            Logger2.warn(logTag,"decryptData is null");
            throw new Exception("decryptData is null");
        }
        return new String(decrypted);
    }

    /**
     * Double-checked locking on the volatile aesKey, so the secret is fetched at most once while
     * it is non-empty. When the secret comes back empty, it reports the failure and returns a
     * fallback key without storing it, so the next call asks for the secret again.
     */
    private Key getAesKey() {
        if (aesKey == null) {
            synchronized (keyLock) {
                if (aesKey == null) {
                    String aes = RemoteConfig.getRcProvider().getSecretKey(1);
                    if (TextUtils.isEmpty(aes)) {
                        MReporter.report(ErrorCode.GetSecretKeyFail.code, "exp get secret key empty");
                        return new SecretKeySpec("".getBytes(), "AES");
                    }
                    aesKey = new SecretKeySpec(aes.getBytes(), "AES");
                }
            }
        }
        return aesKey;
    }

    @Override
    public long getVersion() {
        return RemoteConfig.instance().getMonicaCurVersion();
    }

    /**
     * Reference comparison, true only for the shared fallback from createSupplier.
     */
    public boolean isDefaultWrapper(ABExpPairs.ABExpItemWrapper val) {
        return val == defaultWrapper;
    }

}
