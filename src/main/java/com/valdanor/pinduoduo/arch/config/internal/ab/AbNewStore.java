/*
 * Configures a BaseStore for AB items kept in the "mango_ab" key-value file. The constructor fills
 * inherited settings: migration flag key, update-time key, AB mode, cached update time, lock
 * helper and string version cache. The overrides forward error state to MMKVFileErrorHelper and
 * read, write and load events to the AB instance of MMKVWriteReadRecord, all under the same
 * "mango_ab" name. Stored values are JSON that createSupplier turns into ABItem objects, and
 * getVersion supplies the header version as a long.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson.PddJson;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.MMKVFileErrorHelper;
import com.valdanor.pinduoduo.arch.config.internal.MMKVWriteReadRecord;
import com.valdanor.pinduoduo.arch.config.internal.cache.StringVersionCache;
import com.valdanor.pinduoduo.arch.config.internal.pair.BaseStore;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.Set;

public class AbNewStore extends BaseStore<ABItem> {
    public static final String UPDATE_FLAG_KEY = "ab_update_flag";
    public static final String TAG_NEW_STORE = "PinRC.ABNewStore";

    public AbNewStore() {
        migrateKey = UPDATE_FLAG_KEY;
        updateTimeKey = "ab_update_time";
        isAb = true;
        // Reads the same "ab_update_time" key that is assigned to updateTimeKey just above, so the
        // two literals must stay equal; an absent entry yields "".
        cacheUpdateTime = Initializer.getMyMMKV().get("ab_update_time", "");
        perfTracker = new FileLockHelper(
                "ab_net_update_lock_prefix");
        cacheHelper = StringVersionCache.getInstance();
    }

    @Override
    public boolean isMmkvDisabled() {
        // The file counts as disabled while error info is recorded under "mango_ab". reloadCache
        // clears that entry and reportErrorCode sets it, so all three calls must use the same
        // name.
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango_ab");
    }

    @Override
    public void reloadCache() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab");
    }


    @Override
    public void reportErrorCode(int errorCode) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab", errorCode);
    }

    @Override
    public void checkWriteResult(MMKVDataWithCode dataWithCode, boolean updateTime) {
        MMKVWriteReadRecord.getAbInstance().updateWriteRecord(dataWithCode, updateTime);
    }

    @Override
    public void reportCacheState(boolean isInit, boolean initSuccess, boolean cacheEmpty) {
        MMKVWriteReadRecord.getAbInstance().updateReadRecord(isInit, initSuccess, cacheEmpty);
    }


    @Override
    public void reportChangedKeys(Set<String> changedKeys) {
        // Error codes for the changed keys are recorded before the write itself is reported.
        MMKVWriteReadRecord.getAbInstance().reportWriteErrorCodes(changedKeys);
        MMKVWriteReadRecord.getAbInstance().reportWrite();
    }

    @Override
    public void reportLoadResult(boolean success, String message, boolean isCache, boolean isInit, long loadCost, long cpuCost) {
        MMKVWriteReadRecord.getAbInstance().reportLoadData(success, message, isCache, isInit, loadCost, cpuCost);
    }


    @Override
    public void reportLocalDataError(String errMsg) {
        MMKVWriteReadRecord.getAbInstance().reportGetLocalDataError(errMsg);
    }

    @Override
    public void reportSaveError(String errMsg) {
        MMKVWriteReadRecord.getAbInstance().reportSaveFileFailed(errMsg);
    }

    @Override
    public Supplier<MyMMKV> createMmkvSupplier() {
        return RemoteConfig.getRcProvider().createKv("mango_ab", true);
    }

    @Override
    public Supplier<ABItem> createSupplier(String key, String value) {
        // The JSON is parsed once, here, and every get on the returned supplier hands back that
        // same ABItem instance.
        ABItem abItem = PddJson.fromJson(value, ABItem.class);
        return new Supplier<ABItem>() {
            @Override
            public ABItem get() {
                return abItem;
            }
        };
    }

    @Override
    public long getVersion() {
        // A missing header version reads as "0". For example, "42" returns 42, while "4x2" fails
        // Long.parseLong, is logged with the raw text and returns 0.
        String version = Initializer.getMyMMKV().get("abworker_ab_header_ver", "0");
        try {
            return Long.parseLong(version);
        } catch (Throwable t) {
            Logger.error(TAG_NEW_STORE, "getVersion Wrong headerVer: " + version, t);
            return 0;
        }
    }
}
