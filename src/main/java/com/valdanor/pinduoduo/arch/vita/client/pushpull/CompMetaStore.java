/*
 * Keeps a persisted, lock-guarded cache of component metadata that a full pull merges into and
 * that sequenced pushes patch. The constructor loads the cache from an MMKV store under a read
 * lock, while applyPull and applyPush change both the in-memory MetaInfoModel and the store under
 * a write lock. The is_updating flag is set true when the write lock is taken and false just
 * before it is released. A process that stops mid-write therefore leaves the flag true, and the
 * next construction discards the whole store. After each applied update the changed components are
 * passed to ComponentUploader.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.ComponentUploader;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushCompReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 组件元数据存储
 */
public class CompMetaStore {
    private static final String TAG = "Vita.PullPush.CompMetaInfoData";
    private static final int STATUS_NONE = 0;
    private static final int STATUS_GRAY = 1;
    private static final int STATUS_RELEASE = 2;

    private static final String MMKV_NAME = "push_pull_comp_meta_mmkv";
    private static final String KEY_USER_SEQ = "user_seq";
    private static final String KEY_LAST_PULL_TIME = "last_pull_time";
    private static final String KEY_ABANDON_LIST = "abandon_list";
    private static final String KEY_COMP_INFO_LIST = "comp_info_list";
    private static final String KEY_IS_UPDATING = "is_updating";

    protected IVitaMMKV mmkv;

    /**
     * Null when the read lock could not be taken or the store held no completed data, and stays
     * null until a pull succeeds; applyPush does nothing while it is null.
     */
    private MetaInfoModel metaInfoModel;
    private final VitaFileLock lock;
    private final long lockTimeoutMs;

    public CompMetaStore() {
        mmkv = VitaContext.getVitaProvider().provideMmkv(MMKV_NAME, true, null);
        lock = VitaFileLock.getInstance(new File(VitaContext.getLockFileDir(), "comp_meta_info_v3.vlock"));
        lockTimeoutMs = 5000L;
        // On a 5000 ms read-lock timeout the constructor returns early, leaving metaInfoModel null
        // and the store untouched.
        if (!lock.tryLockReadTimeout("create", lockTimeoutMs)) {
            VitaContext.getErrorReporter().onUnexpected("v3ReadLockFailed");
            return;
        }
        // Defaults to true, so a store that never recorded the flag is treated like an interrupted
        // write and cleared below; a user_seq of 0 also counts as no data.
        boolean isUpdating = mmkv.getBoolean(KEY_IS_UPDATING, true);
        long userSeq = mmkv.getLong(KEY_USER_SEQ, 0);
        // 上次写入未完成或没有数据时，清空本地缓存
        if (!isUpdating && 0 != userSeq) {
            long lastPullTime = mmkv.getLong(KEY_LAST_PULL_TIME, -1);
            List<String> abandonList = JSONFormatUtils.fromJson2List(mmkv.getString(KEY_ABANDON_LIST), String.class);
            // Each listed id is itself an MMKV key whose value is that component's JSON.
            List<String> compInfoIds = JSONFormatUtils.fromJson2List(mmkv.getString(KEY_COMP_INFO_LIST), String.class);

            Map<String, V3RespCompInfo> compInfoMap = new HashMap<>();
            Iterator<String> idIterator = SafeCollections.iterator(compInfoIds);
            while (idIterator.hasNext()) {
                String compInfoId = idIterator.next();
                // Entries whose JSON is missing or does not parse are skipped rather than failing
                // the whole load.
                V3RespCompInfo compInfo = JSONFormatUtils.fromJson(mmkv.getString(compInfoId), V3RespCompInfo.class);
                if (compInfo != null) {
                    SafeCollections.put(compInfoMap, compInfoId, compInfo);
                }
            }

            metaInfoModel = new MetaInfoModel(abandonList, compInfoMap, lastPullTime, userSeq);
        } else {
            mmkv.clear();
        }
        lock.unlockRead("create");
    }

    public void applyPull(PullResp pullResp) {
        Logger2.info(TAG, "execute pull update, user_seq : %s", pullResp.getUserSeq());


        // Converted before the lock is taken; each response entry can add up to two items, one for
        // its gray record and one for its release record.
        List<V3RemoteComponentInfo> pullApiComps = new ArrayList<>();
        Iterator<V3RespCompInfo> respIterator = SafeCollections.iterator(pullResp.getLatest());
        while (respIterator.hasNext()) {
            V3RespCompInfo respCompInfo = respIterator.next();
            V3RemoteComponentInfo grayCompInfo = respCompInfo.buildGrayCompInfo();
            V3RemoteComponentInfo releaseCompInfo = respCompInfo.buildReleaseCompInfo();
            if (grayCompInfo != null) {
                pullApiComps.add(grayCompInfo);
            }
            if (releaseCompInfo != null) {
                pullApiComps.add(releaseCompInfo);
            }
        }

        if (!tryLock("rebuild", lockTimeoutMs)) {
            return;
        }
        long userSeq = pullResp.getUserSeq();
        Map<String, V3RespCompInfo> storeCompInfoMap;
        // With no loaded model the pull starts from an empty map; otherwise response components
        // overwrite entries with the same compId and all other entries are kept.
        if (metaInfoModel == null) {
            storeCompInfoMap = new HashMap<>();
        } else {
            storeCompInfoMap = metaInfoModel.getCompIdCompInfoMap();
        }
        Iterator<V3RespCompInfo> compIterator = SafeCollections.iterator(pullResp.getLatest());
        while (compIterator.hasNext()) {
            V3RespCompInfo compInfo = compIterator.next();
            SafeCollections.put(storeCompInfoMap, compInfo.compId, compInfo);
            mmkv.putString(compInfo.compId, JSONFormatUtils.toJson(compInfo));
        }
        // The abandon list is replaced by the pull's list, whereas applyPush appends to it.
        List<String> abandonList = pullResp.getAbandonList();
        // The pull time is the local clock at the moment of applying.
        long lastPullTime = System.currentTimeMillis();

        // The id index is rewritten only after every component entry has been stored.
        mmkv.putString(KEY_COMP_INFO_LIST, Arrays.toString(storeCompInfoMap.keySet().toArray()));
        mmkv.putLong(KEY_USER_SEQ, userSeq);
        mmkv.putString(KEY_ABANDON_LIST, Arrays.toString(pullResp.getAbandonList().toArray()));
        mmkv.putLong(KEY_LAST_PULL_TIME, lastPullTime);

        metaInfoModel = new MetaInfoModel(abandonList, storeCompInfoMap, lastPullTime, userSeq);
        releaseLock("rebuild");

        // Upload runs after the lock is released.
        ComponentUploader.uploadComponents(pullApiComps);
    }

    public void applyPush(PushResp pushResp) {
        if (metaInfoModel == null) {
            Logger2.info(TAG, "has no local metaInfoModel");
            return;
        }

        // The write lock is taken before the sequence check, so a push that is not consecutive
        // still sets and clears is_updating.
        if (!tryLock("update", lockTimeoutMs)) {
            return;
        }

        Logger2.info(TAG, "execute push update, current user_seq : %s, next user_seq : %s"
                , metaInfoModel.getUserSeq(), pushResp.getUserSeq());

        // 只处理与本地序号连续的推送
        if (metaInfoModel.getUserSeq() + 1 == pushResp.getUserSeq()) {
            // Only a push numbered exactly one past the local sequence is applied: with local 41,
            // push 42 is applied, while 41 or 43 is dropped silently.
            long userSeq = pushResp.getUserSeq();
            Map<String, V3RespCompInfo> storeCompInfoMap = metaInfoModel.getCompIdCompInfoMap();
            List<String> abandonList = metaInfoModel.getAbandonList();

            Iterator<V3RemoteComponentInfo> iterator = SafeCollections.iterator(pushResp.getLatest());
            while (iterator.hasNext()) {
                V3RemoteComponentInfo pullApiCompInfo = iterator.next();
                V3RespCompInfo storeCompInfo = SafeCollections.get(storeCompInfoMap, pullApiCompInfo.uniqueName);
                // Operation 1 inserts or updates the component. Operation 2 adds its name to the
                // abandon list once and deletes its stored entry and key. Other values change
                // nothing.
                if (pullApiCompInfo.operation == 1) {
                    if (storeCompInfo == null) {
                        storeCompInfo = new V3RespCompInfo(pullApiCompInfo);
                        SafeCollections.put(storeCompInfoMap, pullApiCompInfo.uniqueName, storeCompInfo);
                    } else {
                        storeCompInfo.updateRemoteInfo(pullApiCompInfo);
                    }
                    mmkv.putString(pullApiCompInfo.uniqueName, JSONFormatUtils.toJson(storeCompInfo));
                } else if (pullApiCompInfo.operation == 2) {
                    if (!abandonList.contains(pullApiCompInfo.uniqueName)) {
                        abandonList.add(pullApiCompInfo.uniqueName);
                    }

                    if (storeCompInfo != null) {
                        mmkv.remove(pullApiCompInfo.uniqueName);
                        storeCompInfoMap.remove(pullApiCompInfo.uniqueName);
                    }
                }
            }

            mmkv.putString(KEY_COMP_INFO_LIST, Arrays.toString(storeCompInfoMap.keySet().toArray()));
            mmkv.putLong(KEY_USER_SEQ, userSeq);
            mmkv.putString(KEY_ABANDON_LIST, Arrays.toString(abandonList.toArray()));
            // The last pull time is carried over because a push does not count as a pull.
            metaInfoModel = new MetaInfoModel(abandonList, storeCompInfoMap, metaInfoModel.getLastPullTime(), userSeq);

            // Uploads and reports use the push's own entries, including abandoned ones.
            ComponentUploader.uploadComponents(pushResp.getLatest());

            PushResultReporter.reportPushResponse(metaInfoModel.getUserSeq(), pushResp);
            PushCompReporter.reportPushComps(pushResp.getLatest());
        }
        // Reached on both the applied path and the skipped path.
        releaseLock("update");
    }

    /**
     * Sets is_updating only after the write lock is held; on timeout it reports v3TryLockFailed
     * and the caller returns without writing.
     */
    private boolean tryLock(String fromTag, long timeout) {
        boolean tryRet = lock.tryLockWriteTimeout(fromTag, timeout);
        if (tryRet) {
            mmkv.putBoolean(KEY_IS_UPDATING, true);
        } else {
            VitaContext.getErrorReporter().onUnexpected("v3TryLockFailed");
        }
        return tryRet;
    }

    /**
     * The flag is cleared while the lock is still held, so the next lock holder never sees it set
     * by a finished write.
     */
    private void releaseLock(String fromTag) {
        mmkv.putBoolean(KEY_IS_UPDATING, false);
        lock.unlockWrite(fromTag);
    }


    /**
     * Returns the live model, or null if nothing was loaded or pulled.
     */
    public MetaInfoModel getCurrentMetaInfoModel() {
        return metaInfoModel;
    }
}
