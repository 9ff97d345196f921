/*
 * Keeps the on-device record of installed components, storing each component's info as JSON in its
 * own MMKV entry keyed by unique name, with a parsed in-memory cache and a per-component
 * last-update timestamp in a separate MMKV store. Reads go through getLocalComp, which drops a
 * cached entry when the stored timestamp differs from the one this process last recorded, so
 * writes made by other processes are picked up lazily. Most writing methods take a cross-process
 * file write lock, save the entry and a new timestamp, notify registered listeners with
 * fromCurProcess true and send a package-scoped broadcast. The receiver in other processes replays
 * the matching callback with false and ignores broadcasts carrying its own process name. The read
 * and write methods first call ensurePrepared, which on first use either loads every stored entry
 * or migrates a legacy single JSON list into per-component entries, then schedules a background
 * forbid-mode check.
 */
package com.valdanor.pinduoduo.arch.vita.fs.localcomp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ReceiverUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils2;
import com.valdanor.pinduoduo.basekit.commonutil.AppUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCompInfoManagerImpl implements LocalComponentRepo {

    private static final String TAG = "Vita.LocalCompInfoManagerImpl";

    /**
     * Name of the MMKV store that holds the migration flag and the legacy component list read by
     * loadLocalCompList.
     */
    private static final String VITA_MODULE_NAME = "Vita";

    /**
     * Key of the legacy JSON array of all components; it is read only while migrating, when the
     * migration flag is not yet set.
     */
    private static final String COMP_LIST_KEY = "_vita_component_list";

    // MMKV 迁移标志
    private static final String MIGRATE_FLAG_KEY = "vita_has_migrate_comp_info_v3";

    /**
     * Intent extra keys written by sendUpdateBroadcast and read back under the same names by the
     * receiver.
     */
    private static final String EVENT_TYPE_EXTRA = "intent_key_event_type";

    private static final String SUB_PROCESS_EXTRA = "sub_process_name";

    private static final String COMP_INFO_EXTRA = "comp_info";

    private static final String OLD_COMP_INFO_EXTRA = "old_comp_info";

    /**
     * Event type values: UPGRADE for an add or version change, REMOVE for removal, UPDATE for
     * property or directory changes, UPDATE_ABS_DIR for a new absolute files directory.
     */
    private static final String UPDATE_EVENT = "update_event";

    private static final String REMOVE_EVENT = "remove_event";

    private static final String UPGRADE_TYPE_EVENT = "upgrade_type_event";

    private static final String UPDATE_ABS_DIR_EVENT = "update_abs_files_dir_event";

    /**
     * Computed when the class is loaded, so VitaContext must already hold the application by then;
     * the package-name prefix keeps the action specific to this app.
     */
    private static final String UPDATE_ACTION = VitaContext.getApplication().getPackageName() + ".vita_update";

    /**
     * Holds the migration flag and the legacy list; not used for per-component entries.
     */
    private final IVitaMMKV vitaMmkv;

    /**
     * One JSON string per component, keyed by its unique name; this is the persistent source that
     * getLocalComp falls back to.
     */
    private final IVitaMMKV localCompMmkv;

    /**
     * One millisecond timestamp string per component, rewritten on every save or removal; other
     * processes compare it with their compTimeCache to detect foreign writes.
     */
    private final IVitaMMKV lastUpdateTimeMmkv;

    /**
     * Cross-process lock file shared by all processes; writers hold it across the
     * read-modify-write, the listener calls and the broadcast.
     */
    private final VitaFileLock fileLock;

    /**
     * Read and written only inside the synchronized ensurePrepared.
     */
    private boolean prepared;

    /**
     * Parsed infos by unique name; the same instances are returned to callers and mutated in place
     * by the update methods before being saved.
     */
    private final Map<String, LocalComponentInfo> compInfoCache = new ConcurrentHashMap<>();

    /**
     * Timestamp this process last saw or wrote for each component; a mismatch with
     * lastUpdateTimeMmkv makes getLocalComp reload from MMKV.
     */
    private final Map<String, String> compTimeCache = new ConcurrentHashMap<>();

    /**
     * Plain HashSet guarded by synchronizing on itself; callbacks always run over a copy from
     * copyListeners.
     */
    private final Collection<ComponentListener> listeners = new HashSet<>();

    public LocalCompInfoManagerImpl() {
        prepared = false;
        // Opens the three MMKV stores and registers the receiver at construction, so broadcasts
        // from other processes are handled even before ensurePrepared has loaded anything.
        fileLock = VitaFileLock.getInstance(new File(VitaContext.getLockFileDir(), "mmkv.vlock"));

        long start = SystemClock.elapsedRealtime();
        vitaMmkv = VitaContext.getVitaProvider().provideMmkv(VITA_MODULE_NAME, true, null);
        localCompMmkv = VitaContext.getVitaProvider().provideMmkv("vita_local_comp_v2", true, null);
        lastUpdateTimeMmkv = VitaContext.getVitaProvider().provideMmkv("vita_last_update_comp_time_v2", true, null);
        registerUpdateReceiver();
        Logger2.info(TAG, "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - start);

        // Built-in listener that only logs each event; it is added first, so the set is never
        // empty.
        addListener(new ComponentListener() {
            @Override
            public void onComponentAdded(LocalComponentInfo componentInfo, boolean fromCurProcess) {
                Logger2.info(TAG, "onCompAdd: %s, fromCurrentProcess: %s", componentInfo, fromCurProcess);
            }

            @Override
            public void onComponentUpdated(LocalComponentInfo oldComponentInfo, LocalComponentInfo newComponentInfo, boolean fromCurProcess) {
                Logger2.info(TAG, "onCompUpgrade, old: %s, new: %s, fromCurrentProcess: %s", oldComponentInfo, newComponentInfo, fromCurProcess);
            }

            @Override
            public void onComponentReplaced(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo, boolean fromCurProcess) {
                Logger2.info(TAG, "onCompDowngrade, old: %s, new: %s, fromCurrentProcess: %s", oldCompInfo, newCompInfo, fromCurProcess);
            }

            @Override
            public void onComponentRemoved(LocalComponentInfo compInfo, boolean fromCurProcess) {
                Logger2.info(TAG, "onCompRemove: %s, fromCurrentProcess: %s", compInfo, fromCurProcess);
            }

            @Override
            public void onComponentStateChanged(LocalComponentInfo compInfo, boolean fromCurProcess) {
                Logger2.info(TAG, "onPropertyChange: %s, fromCurrentProcess: %s", compInfo, fromCurProcess);
            }
        });
    }

    /**
     * 多进程下为了在一个进程更新Vita文件后，通知所有进程
     */
    private void registerUpdateReceiver() {
        // Every process registers the same action, so one process's write reaches all the others;
        // the receiver only notifies listeners and leaves the cache to be invalidated by
        // timestamp.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_ACTION);

        ReceiverUtils.registerReceiver(VitaContext.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Logger2.warn(TAG, "receive null intent");
                    return;
                }

                // Handling moves to the pool thread; any exception there, such as a failed cast of
                // an extra, is caught and logged, so one bad intent does not stop later ones.
                ThreadPool.getInstance().computeTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#onReceiveUpdate", () -> {
                    try {
                        String processName = (String) intent.getSerializableExtra(SUB_PROCESS_EXTRA);
                        // The sending process already notified its own listeners synchronously, so
                        // its echoed broadcast is dropped to avoid duplicate callbacks.
                        if (TextUtils.equals(processName, AppUtils.getProcessName(VitaContext.getApplication().getApplicationContext()))) {
                            Logger2.debug(TAG, "onReceive broadcast from current process");
                            return;
                        }

                        LocalComponentInfo newComp = (LocalComponentInfo) intent.getSerializableExtra(COMP_INFO_EXTRA);
                        if (newComp == null) {
                            Logger2.warn(TAG, "onReceive broadcast with null comp info");
                            return;
                        }

                        LocalComponentInfo oldComp = (LocalComponentInfo) intent.getSerializableExtra(OLD_COMP_INFO_EXTRA);
                        String eventType = (String) intent.getSerializableExtra(EVENT_TYPE_EXTRA);
                        Logger2.info(TAG, "onReceive broadcast from process: %s, eventType: %s, with oldComp: %s, newComp: %s", processName, eventType, oldComp, newComp);
                        // Uses the same version checks as addLocalComp: one direction gives
                        // onComponentUpdated, the other gives onComponentReplaced, and when
                        // neither check passes, no callback fires. A null old info means a first
                        // install.
                        if (TextUtils.equals(eventType, UPGRADE_TYPE_EVENT)) {
                            for (ComponentListener listener : copyListeners()) {
                                if (listener == null) {
                                    continue;
                                }
                                if (oldComp != null) {
                                    if (VersionUtils2.isNewerVersion(oldComp.version, newComp.version)) {
                                        listener.onComponentUpdated(oldComp, newComp, false);
                                    } else if (VersionUtils2.isNewerVersion(newComp.version, oldComp.version)) {
                                        listener.onComponentReplaced(oldComp, newComp, false);
                                    }
                                } else {
                                    listener.onComponentAdded(newComp, false);
                                }
                            }
                        } else if (TextUtils.equals(eventType, REMOVE_EVENT)) {
                            for (ComponentListener listener : copyListeners()) {
                                if (listener == null) {
                                    continue;
                                }
                                // Remove broadcasts carry the removed info as both old and new, so
                                // newComp here is the component that was removed.
                                listener.onComponentRemoved(newComp, false);
                            }
                        } else if (TextUtils.equals(eventType, UPDATE_EVENT)) {
                            for (ComponentListener listener : copyListeners()) {
                                if (listener == null) {
                                    continue;
                                }
                                listener.onComponentStateChanged(newComp, false);
                            }
                        } else if (TextUtils.equals(eventType, UPDATE_ABS_DIR_EVENT)) {
                            // An abs-dir event without old info is dropped; installComponent can
                            // send one when its copy of the old info is null.
                            if (oldComp == null) {
                                return;
                            }
                            for (ComponentListener listener : copyListeners()) {
                                if (listener == null) {
                                    continue;
                                }
                                listener.onComponentChanged(oldComp, newComp, false);
                            }
                        }
                    } catch (Exception exception) {
                        Logger2.error(TAG, "updateLocalComponentList exception", exception);
                    }

                });
            }
        }, filter);
    }


    /**
     * Both old and new infos are put as extras and read back with getSerializableExtra; setPackage
     * limits delivery to this app's own processes.
     */
    private void sendUpdateBroadcast(LocalComponentInfo oldCompInfo, LocalComponentInfo newCompInfo,
                                     String eventType) {
        Intent intent = new Intent();
        String subProcessName = AppUtils.getProcessName(VitaContext.getApplication().getApplicationContext());
        intent.setPackage(SafeCollections.getPackageName(VitaContext.getApplication().getApplicationContext())).setAction(UPDATE_ACTION)
                .putExtra(EVENT_TYPE_EXTRA, eventType)
                .putExtra(COMP_INFO_EXTRA, newCompInfo)
                .putExtra(OLD_COMP_INFO_EXTRA, oldCompInfo)
                .putExtra(SUB_PROCESS_EXTRA, subProcessName);
        Logger2.info(TAG, "sendBroadcast from process: %s, eventType: %s, with comp: %s", subProcessName, eventType, newCompInfo);
        ReceiverUtils.sendBroadcastSafely(VitaContext.getApplicationContext(), intent);
    }

    /**
     * Combines cache keys with MMKV keys and resolves each through getLocalComp. For example, a
     * key cached here but removed by another process has a changed timestamp and no JSON, so it
     * resolves to null and is skipped.
     */
    @Override
    public Collection<LocalComponentInfo> getAllLocalComps() {
        ensurePrepared();
        List<LocalComponentInfo> result = new ArrayList<>();
        String[] keyArray = localCompMmkv.getAllKeys();
        if (keyArray == null) {
            keyArray = new String[0];
        }
        // A set merges the two sources, so a name present in both is resolved only once.
        Set<String> keySet = new HashSet<>(compInfoCache.keySet());
        keySet.addAll(new HashSet<>(Arrays.asList(keyArray)));
        for (String key : keySet) {
            LocalComponentInfo compInfo = getLocalComp(key);
            if (compInfo == null) {
                continue;
            }
            result.add(compInfo);
        }
        Logger2.info(TAG, "getAllLocalComps from map and mmkv: %s with total size: %s", keyArray.length, SafeCollections.size(result));
        return result;
    }

    @Override
    public LocalComponentInfo getLocalComp(String compName) {
        ensurePrepared();
        if (TextUtils.isEmpty(compName)) {
            return null;
        }

        // 其他进程更新过该组件时，丢弃本进程的缓存
        String lastUpdateTime = lastUpdateTimeMmkv.getString(compName);
        if (!SafeCollections.equal(lastUpdateTime, SafeCollections.get(compTimeCache, compName))) {
            compInfoCache.remove(compName);
            SafeCollections.put(compTimeCache, compName, lastUpdateTime);
        }

        LocalComponentInfo compInfo = SafeCollections.get(compInfoCache, compName);
        if (compInfo != null) {
            return compInfo;
        }

        // An empty or missing JSON means the component is not installed, and null is returned.
        String compInfoJson = localCompMmkv.getString(compName);
        if (TextUtils.isEmpty(compInfoJson)) {
            return null;
        }

        LocalComponentInfo localComponentInfo = LocalComponentInfo.fromJson(compInfoJson);
        if (localComponentInfo == null) {
            return null;
        }
        // Only successfully parsed infos are cached; a parse failure returns null and leaves the
        // cache without an entry.
        SafeCollections.put(compInfoCache, compName, localComponentInfo);
        return localComponentInfo;
    }

    /**
     * Writes the cache first, then the JSON and a new timestamp. If serialization yields an empty
     * string, only the cache changes and other processes see nothing. Infos without a unique name
     * are ignored.
     */
    private void saveLocalComp(LocalComponentInfo compInfo) {
        if (compInfo == null || TextUtils.isEmpty(compInfo.uniqueName)) {
            return;
        }
        SafeCollections.put(compInfoCache, compInfo.uniqueName, compInfo);
        String compInfoJson = LocalComponentInfo.toJson(compInfo);
        if (TextUtils.isEmpty(compInfoJson)) {
            return;
        }
        localCompMmkv.putString(compInfo.uniqueName, compInfoJson);
        markCompUpdateTime(compInfo.uniqueName);
        Logger2.info(TAG, "setLocalComp: %s", compInfo);
    }

    @Override
    public boolean addLocalComp(LocalComponentInfo compInfo) {
        ensurePrepared();

        // The lock is taken before the try block, and the finally below releases it even if a
        // listener throws.
        fileLock.lockWrite("addLocalComponent");
        try {
        // Reads the previous info before saving so it can choose the event; a null compInfo fails
        // here with a NullPointerException.
        LocalComponentInfo oldCompInfo = getLocalComp(compInfo.uniqueName);

        // Stamps the caller's object, which is then cached as is.
        compInfo.setInstallTime(System.currentTimeMillis());
        saveLocalComp(compInfo);
        // Other processes are notified before local listeners run, all while the lock is held.
        sendUpdateBroadcast(oldCompInfo, compInfo, UPGRADE_TYPE_EVENT);

        Iterator iterator = SafeCollections.iterator(copyListeners());
        while (iterator.hasNext()) {
            ComponentListener listener = (ComponentListener) iterator.next();
            if (listener == null) {
                continue;
            }
            // If the old and new versions compare equal in both directions, an existing component
            // gets no local callback, although the broadcast was still sent.
            if (oldCompInfo != null) {
                if (VersionUtils2.isNewerVersion(oldCompInfo.version, compInfo.version)) {
                    listener.onComponentUpdated(oldCompInfo, compInfo, true);
                } else if (VersionUtils2.isNewerVersion(compInfo.version, oldCompInfo.version)) {
                    listener.onComponentReplaced(oldCompInfo, compInfo, true);
                }
            } else {
                listener.onComponentAdded(compInfo, true);
            }
        }

        } finally {
            fileLock.unlockWrite("addLocalComponent");
        }
        Logger2.info(TAG, "addLocalComponent: %s", compInfo.uniqueName);
        // Reports true whenever the call completes without an exception.
        return true;
    }

    @Override
    public LocalComponentInfo removeLocalCompByName(String compId) {
        ensurePrepared();

        // The lock is released on each return path below; the method returns null without changes
        // when nothing is stored under the name.
        fileLock.lockWrite("removeLocalComponent");
        LocalComponentInfo compInfo = getLocalComp(compId);
        if (compInfo == null) {
            fileLock.unlockWrite("removeLocalComponent");
            Logger2.warn(TAG, "removeLocalComponent failed, local doest not contains comp: %s", compId);
            return null;
        }

        // Dropping the MMKV entry and bumping the timestamp makes other processes discard their
        // cached copy on their next getLocalComp.
        compInfoCache.remove(compId);
        localCompMmkv.remove(compId);
        markCompUpdateTime(compId);
        // The Throwable is passed only so the log records the calling stack trace.
        Logger2.info(TAG, "uninstall comp: " + compId, new Throwable());
        Iterator iterator = SafeCollections.iterator(copyListeners());
        while (iterator.hasNext()) {
            ComponentListener listener = (ComponentListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.onComponentRemoved(compInfo, true);
        }

        // The removed info is passed as both old and new, which is what the receiver's REMOVE
        // branch reads as newComp.
        sendUpdateBroadcast(compInfo, compInfo, REMOVE_EVENT);
        fileLock.unlockWrite("removeLocalComponent");
        Logger2.info(TAG, "removeLocalComponent, comp: %s", compId);
        return compInfo;
    }

    /**
     * Removes the component only when its stored version equals the given one; an empty version
     * removes it regardless, through removeLocalCompByName.
     */
    @Override
    public LocalComponentInfo getLocalCompByVersion(String compId, String version) {
        if (TextUtils.isEmpty(version)) {
            return removeLocalCompByName(compId);
        }
        ensurePrepared();

        fileLock.lockWrite("removeLocalComponent");
        LocalComponentInfo compInfo = getLocalComp(compId);
        // Example: stored version "2.1" and requested "2.0" give null, and nothing is removed or
        // broadcast.
        if (compInfo == null || !TextUtils.equals(compInfo.getCompVersion(), version)) {
            fileLock.unlockWrite("removeLocalComponent");
            Logger2.warn(TAG, "removeLocalComponent failed, local doest not contains comp: %s, or not expect version: %s", compId, version);
            return null;
        }

        compInfoCache.remove(compId);
        localCompMmkv.remove(compId);
        markCompUpdateTime(compId);
        Logger2.info(TAG, "uninstall comp: " + compId + ",version:" + version, new Throwable());
        Iterator iterator = SafeCollections.iterator(copyListeners());
        while (iterator.hasNext()) {
            ComponentListener listener = (ComponentListener) iterator.next();
            if (listener == null) {
                continue;
            }
            listener.onComponentRemoved(compInfo, true);
        }

        sendUpdateBroadcast(compInfo, compInfo, REMOVE_EVENT);
        fileLock.unlockWrite("removeLocalComponent");
        Logger2.info(TAG, "removeLocalComponent, comp: %s, version: %s", compId, version);
        return compInfo;
    }

    /**
     * Sets absFilesDir on an already stored component, but only when the stored version equals the
     * given one; otherwise it returns false with nothing changed.
     */
    @Override
    public boolean installComponent(String name, String version, String absFilesDir) {
        ensurePrepared();
        fileLock.lockWrite("updateLocalCompWithAbsFilesDir");
        LocalComponentInfo compInfo = getLocalComp(name);
        if (compInfo == null) {
            fileLock.unlockWrite("updateLocalCompWithAbsFilesDir");
            Logger2.warn(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, local do not exist", name);
            return false;
        }

        if (!TextUtils.equals(compInfo.version, version)) {
            fileLock.unlockWrite("updateLocalCompWithAbsFilesDir");
            Logger2.warn(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, local version: %s, target version: %s", name, compInfo.version, version);
            return false;
        }

        // The snapshot is taken before the mutation, because compInfo is the cached instance that
        // the next line changes in place.
        LocalComponentInfo oldCompInfo = LocalComponentInfo.copyLocalComponentInfo(compInfo);
        compInfo.setAbsFilesDir(absFilesDir);
        saveLocalComp(compInfo);
        // When the copy is null, local listeners are skipped; the broadcast still goes out with a
        // null old info, which receivers then drop.
        if (oldCompInfo != null) {
            Iterator iterator = SafeCollections.iterator(copyListeners());
            while (iterator.hasNext()) {
                ComponentListener listener = (ComponentListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onComponentChanged(oldCompInfo, compInfo, true);
            }
        }

        sendUpdateBroadcast(oldCompInfo, compInfo, UPDATE_ABS_DIR_EVENT);
        fileLock.unlockWrite("updateLocalCompWithAbsFilesDir");
        Logger2.info(TAG, "updateLocalCompWithAbsFilesDir, comp: %s, version: %s", name, version);
        return true;
    }

    /**
     * Copies only dirName and useNewDir from the argument onto the stored info and saves it; the
     * other fields of the argument are ignored.
     */
    @Override
    public boolean removeLocalComp(LocalComponentInfo compInfo) {
        ensurePrepared();
        fileLock.lockWrite("updateLocalCompWithDir");
        LocalComponentInfo oldCompInfo = getLocalComp(compInfo.uniqueName);
        if (oldCompInfo == null) {
            fileLock.unlockWrite("updateLocalCompWithDir");
            Logger2.warn(TAG, "updateLocalCompWithDir, comp: %s, local do not exist", compInfo.uniqueName);
            return false;
        }
        // Before-state snapshot, sent as the old info in the broadcast, since oldCompInfo is
        // changed in place below.
        LocalComponentInfo destInfo = LocalComponentInfo.copyLocalComponentInfo(oldCompInfo);
        oldCompInfo.dirName = compInfo.dirName;
        oldCompInfo.useNewDir = compInfo.useNewDir;
        saveLocalComp(oldCompInfo);
        if (destInfo != null) {
            Iterator iterator = SafeCollections.iterator(copyListeners());
            while (iterator.hasNext()) {
                ComponentListener listener = (ComponentListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onComponentStateChanged(oldCompInfo, true);
            }
        }

        sendUpdateBroadcast(destInfo, oldCompInfo, UPDATE_EVENT);
        fileLock.unlockWrite("updateLocalCompWithDir");
        Logger2.info(TAG, "updateLocalCompWithDir, compInfo: %s", compInfo);
        return true;
    }

    /**
     * Unlike the other writers, this runs without the file lock and sends no listener callbacks or
     * broadcast; other processes see the change only through the bumped timestamp.
     */
    @Override
    public void updateComponentState(String compId, boolean isFileSeparatePatching, Boolean usedFileSeparatePatch) {
        ensurePrepared();
        Logger2.info(TAG, "updateFileSeparateInfo");
        LocalComponentInfo compInfo = getLocalComp(compId);
        if (compInfo == null) {
            Logger2.warn(TAG, "updateFileSeparateInfo, comp: %s, local do not exist", compId);
            return;
        }
        boolean oldIsFileSeparatePatching = compInfo.isFileSeparatePatching;
        boolean oldIsUsedFileSeparatePatch = compInfo.isUsedFileSeparatePatch;

        compInfo.isFileSeparatePatching = isFileSeparatePatching;
        // A null Boolean keeps the current isUsedFileSeparatePatch value, while
        // isFileSeparatePatching is always overwritten.
        compInfo.isUsedFileSeparatePatch = usedFileSeparatePatch == null ? compInfo.isUsedFileSeparatePatch : NullUnboxGuard.unbox(usedFileSeparatePatch);
        saveLocalComp(compInfo);

        Logger2.info(TAG, "updateFileSeparateInfo, compId: %s, isFileSeparatePatching: %s -> %s, isUsedFileSeparatePatch: %s -> %s",
                compId,
                oldIsFileSeparatePatching, compInfo.isFileSeparatePatching,
                oldIsUsedFileSeparatePatch, compInfo.isUsedFileSeparatePatch);
    }

    @Override
    public boolean addAllLocalComps(Collection<LocalComponentInfo> coms) {
        ensurePrepared();
        // An empty collection returns false; any other input returns true, even when no component
        // changed. A null collection throws here.
        if (coms.size() == 0) {
            return false;
        }

        fileLock.lockWrite("updateLocalComponents");
        for (LocalComponentInfo compInfo : coms) {
            // Components not already stored are skipped, so this method never adds new entries.
            LocalComponentInfo oldCompInfo = getLocalComp(compInfo.uniqueName);

            if (oldCompInfo == null) {
                continue;
            }

            // Only a difference in one of these six fields leads to a write, a broadcast and
            // callbacks; for example, an entry differing only in version is skipped.
            if (Objects.equals(oldCompInfo.schemas, compInfo.schemas)
                    && oldCompInfo.upgradeType == compInfo.upgradeType
                    && Objects.equals(oldCompInfo.basicInfoMd5, compInfo.basicInfoMd5)
                    && Objects.equals(oldCompInfo.mcmGroupEnName, compInfo.mcmGroupEnName)
                    && Objects.equals(oldCompInfo.minAppVersion, compInfo.minAppVersion)
                    && Objects.equals(oldCompInfo.maxAppVersion, compInfo.maxAppVersion)) {
                continue;
            }

            /*
             * 这里必须clone一份，因为比较的内容在replace的过程中被修改了
             */
            LocalComponentInfo clonedCompInfo = LocalComponentInfo.copyLocalComponentInfo(oldCompInfo);
            // Without a snapshot there is no old info to broadcast, so the entry is left
            // unchanged.
            if (clonedCompInfo == null) {
                continue;
            }
            // Only these six fields are copied onto the stored instance; version, directories and
            // install time keep their stored values.
            oldCompInfo.upgradeType = compInfo.upgradeType;
            oldCompInfo.mcmGroupEnName = compInfo.mcmGroupEnName;
            oldCompInfo.basicInfoMd5 = compInfo.basicInfoMd5;
            oldCompInfo.schemas = compInfo.schemas;
            oldCompInfo.minAppVersion = compInfo.minAppVersion;
            oldCompInfo.maxAppVersion = compInfo.maxAppVersion;

            saveLocalComp(oldCompInfo);

            Logger2.info(TAG, "updateLocalComps：" + clonedCompInfo.schemas + " -> " + oldCompInfo.schemas + ", "
                    + clonedCompInfo.upgradeType + " -> " + oldCompInfo.upgradeType + ", "
                    + clonedCompInfo.basicInfoMd5 + " -> " + oldCompInfo.basicInfoMd5 + ", "
                    + clonedCompInfo.mcmGroupEnName + " -> " + oldCompInfo.mcmGroupEnName + ", "
                    + clonedCompInfo.minAppVersion + " -> " + oldCompInfo.minAppVersion + ", "
                    + clonedCompInfo.maxAppVersion + " -> " + oldCompInfo.maxAppVersion);

            sendUpdateBroadcast(clonedCompInfo, oldCompInfo, UPDATE_EVENT);

            Iterator iterator = SafeCollections.iterator(copyListeners());
            while (iterator.hasNext()) {
                ComponentListener listener = (ComponentListener) iterator.next();
                if (listener == null) {
                    continue;
                }
                listener.onComponentStateChanged(oldCompInfo, true);
            }
        }
        fileLock.unlockWrite("updateLocalComponents");
        Logger2.info(TAG, "updateLocalComponents, comps size: %s", coms.size());
        return true;
    }

    @Override
    public void addListener(ComponentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ComponentListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The flag is set before prepare runs, so getLocalComp calls made inside prepare re-enter this
     * method on the same thread and return at once instead of recursing. Other threads block on
     * the monitor until preparing finishes.
     */
    public synchronized void ensurePrepared() {
        if (prepared) {
            return;
        }

        prepared = true;
        prepare();
    }

    private void prepare() {
        Logger2.info(TAG, "[prepare] start prepare localComponentInfo");
        long startTime = SystemClock.elapsedRealtime();
        List<LocalComponentInfo> localCompInfoList = new ArrayList<>();
        // Once migrated, each stored key is loaded through getLocalComp, which fills the cache;
        // the collected list itself is only logged.
        if (vitaMmkv.getBoolean(MIGRATE_FLAG_KEY)) {
            String[] keys = localCompMmkv.getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    LocalComponentInfo compInfo = getLocalComp(key);
                    if (compInfo != null) {
                        localCompInfoList.add(compInfo);
                        Logger2.info(TAG, "init local comp: %s", compInfo);
                    }
                }
            }
        } else {
            // 将旧的 JSON 列表迁移为每个组件一条 MMKV 记录
            List<LocalComponentInfo> migratedList = loadLocalCompList(true);
            Iterator iterator = SafeCollections.iterator(migratedList);
            while (iterator.hasNext()) {
                LocalComponentInfo compInfo = (LocalComponentInfo) iterator.next();
                String compInfoJson = LocalComponentInfo.toJson(compInfo);
                if (TextUtils.isEmpty(compInfoJson)) {
                    continue;
                }
                SafeCollections.put(compInfoCache, compInfo.uniqueName, compInfo);
                localCompMmkv.putString(compInfo.uniqueName, compInfoJson);
                markCompUpdateTime(compInfo.uniqueName);
                Logger2.info(TAG, "migrate and init local comp: %s", compInfo);
            }
            // The flag is written only after all entries are stored, so an interrupted migration
            // runs again on the next start.
            vitaMmkv.putBoolean(MIGRATE_FLAG_KEY, true);
        }

        // Runs in the background; its getAllLocalComps call waits on ensurePrepared's monitor
        // until this prepare returns.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "LocalCompInfoManager#verify", this::checkForbidModeComps);
        Logger2.info(TAG, "[prepare] parse component_list json cost: %d", SystemClock.elapsedRealtime() - startTime);
    }

    /**
     * Updates the local cache too, so this process does not treat its own write as coming from
     * another process.
     */
    private void markCompUpdateTime(String compId) {
        String time = String.valueOf(System.currentTimeMillis());
        SafeCollections.put(compTimeCache, compId, time);
        lastUpdateTimeMmkv.putString(compId, time);
    }

    /**
     * When the AB switch is on, every stored component flagged by the forbid checker is reported
     * and uninstalled through its component manager.
     */
    private void checkForbidModeComps() {
        if (!AbTestUtils.isForbidModeEnabled()) {
            Logger2.info(TAG, "disable forbid mode when init");
            return;
        }

        Logger2.info(TAG, "process hit forbid mode comps when init");

        for (LocalComponentInfo compInfo : getAllLocalComps()) {
            if (VitaContext.getModuleProvider().getForbidChecker().isForbidden(compInfo.uniqueName)) {
                Logger2.warn(TAG, "found hit forbid mode comp when init, compId: %s", compInfo.uniqueName);
                VitaContext.getModuleProvider().getErrorTracker().report(compInfo.uniqueName, 48, "found hit forbid mode comp when init");
                VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compInfo.uniqueName).uninstallComp();
            }
        }
    }

    /**
     * Parses the legacy list, drops entries that are null or have no unique name, and moves
     * entries for which CompIdUtils.shouldIgnoreCompSubMd5 is true out of the result into a
     * separate list.
     */
    private List<LocalComponentInfo> loadLocalCompList(boolean clearInternalComp) {
        String localComponentListJson = vitaMmkv.getString(COMP_LIST_KEY, null);

        if (TextUtils.isEmpty(localComponentListJson)) {
            // No stored list gives an empty, non-null result, so migration writes nothing but
            // still sets the flag.
            return new ArrayList<>();
        }

        List<LocalComponentInfo> result = JSONFormatUtils.fromJson2List(localComponentListJson, LocalComponentInfo.class);
        List<LocalComponentInfo> uninstallComponent = new ArrayList<>();

        ListIterator<LocalComponentInfo> listIterator = result.listIterator();
        while (listIterator.hasNext()) {
            LocalComponentInfo componentInfo = listIterator.next();
            if (componentInfo == null || componentInfo.uniqueName == null) {
                listIterator.remove();
                continue;
            }

            if (CompIdUtils.shouldIgnoreCompSubMd5(componentInfo.uniqueName)) {
                uninstallComponent.add(componentInfo);
                listIterator.remove();
            }
        }

        // The split-off components are uninstalled on an io thread, after this method has
        // returned.
        if (clearInternalComp) {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "DefaultLocalCompInfoManager#uninstall", () -> {
                Iterator iterator = SafeCollections.iterator(uninstallComponent);
                while (iterator.hasNext()) {
                    LocalComponentInfo uninstallComp = (LocalComponentInfo) iterator.next();
                    VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(uninstallComp.getCompId()).uninstallComp();
                    Logger2.info(TAG, "remove comp: %s", uninstallComp.getCompIdMd5());
                }
            });
        }

        Logger2.info(TAG, "return localComp size: %s", SafeCollections.size(result));
        return result;
    }

    /**
     * Callbacks run over a snapshot, so listeners may add or remove listeners without a
     * ConcurrentModificationException, and the set's lock is not held during callbacks.
     */
    private List<ComponentListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

}
