/*
 * Keeps an in-memory index from uri strings to UriInfo records, which point at files inside
 * locally installed components, and mirrors it in a database table. Loading is lazy: isEnabled
 * schedules initialization on an IO thread, while getUriInfo and the mutators call
 * ensureInitialized and block until it is done. A listener registered on the component repository
 * turns component events into insertUri, deleteUri or updateUri; these always change the map but
 * touch the database only when isUpdate is true. compToUri builds one record per schema for each
 * file listed in a component's md5checker file. The map-changing methods synchronize on the
 * instance, as does initUriMap, so they never run alongside initialization.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.UriInfoStore;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriTableAccessException;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtil2;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UriManagerImpl implements UriInfoStore {
    private static final String TAG = "Vita.VitaUriManagerImpl";
    /**
     * Read once when the class loads. When true, init loads only the component ids named in
     * configuration, and a lookup that misses the map falls back to a per-uri database query. When
     * false, init loads every row and a miss simply returns null.
     */
    private static final boolean optimizeUriLoad = AbTestManager.getBoolean("vita_uri_load_optimize_6980", false);
    private final Map<String, List<UriInfo>> uriMap = new ConcurrentHashMap();
    /**
     * Set only at the end of initUriMap. It is volatile so the unlocked checks in
     * ensureInitialized, isEnabled and isUriEnabled see the write.
     */
    private volatile boolean initialized = false;
    private volatile boolean initScheduled = false;
    private final VitaDatabaseProvider database;
    /**
     * Every callback first passes isUriEnabled, which drops components that have no schemas and,
     * outside the main process, drops all events that arrive before init.
     */
    private final LocalComponentRepo.ComponentListener componentListener = new LocalComponentRepo.ComponentListener() {

        @Override
        public void onComponentRemoved(LocalComponentInfo local, boolean isUpdate) {
            if (UriManagerImpl.this.isUriEnabled(local)) {
                UriManagerImpl.this.deleteUri(local, isUpdate);
            }
        }

        @Override
        public void onComponentUpdated(LocalComponentInfo sourceComp, LocalComponentInfo targetComp, boolean isPatch) {
            if (UriManagerImpl.this.isUriEnabled(targetComp)) {
                UriManagerImpl.this.updateUri(targetComp, isPatch);
            }
        }

        @Override
        public void onComponentReplaced(LocalComponentInfo sourceComp, LocalComponentInfo targetComp, boolean isUpdate) {
            if (UriManagerImpl.this.isUriEnabled(targetComp)) {
                UriManagerImpl.this.updateUri(targetComp, isUpdate);
            }
        }

        @Override
        public void onComponentAdded(LocalComponentInfo comp, boolean isUpdate) {
            if (UriManagerImpl.this.isUriEnabled(comp)) {
                UriManagerImpl.this.insertUri(comp, isUpdate);
            }
        }

        @Override
        public void onComponentChanged(LocalComponentInfo sourceComp, LocalComponentInfo targetComp, boolean isUpdate) {
            // A change only matters here when the target has a non-empty files dir that differs
            // from the source's, because compToUri resolves target paths against that dir.
            if (!TextUtils.isEmpty(targetComp.getAbsFilesDir()) && !Objects.equals(sourceComp.getAbsFilesDir(), targetComp.getAbsFilesDir()) && UriManagerImpl.this.isUriEnabled(targetComp)) {
                UriManagerImpl.this.updateUri(targetComp, isUpdate);
            }
        }

        @Override
        public void onComponentStateChanged(LocalComponentInfo comp, boolean isUpdate) {
            if (UriManagerImpl.this.isUriEnabled(comp)) {
                UriManagerImpl.this.updateUri(comp, isUpdate);
            }
        }
    };
    private final LocalComponentRepo componentRepository;

    public UriManagerImpl(VitaDatabaseProvider database, LocalComponentRepo componentRepository) {
        this.database = database;
        this.componentRepository = componentRepository;
        // The listener is registered before any init, so events can arrive early; each mutator
        // calls ensureInitialized before it touches the map.
        componentRepository.addListener(this.componentListener);
    }

    /**
     * Double-checked pattern: the volatile flag gives a cheap fast path, and initUriMap checks it
     * again under the lock so concurrent callers load only once.
     */
    private void ensureInitialized() {
        if (!this.initialized) {
            this.database.ensureOpen();
            initUriMap();
        }
    }

    private synchronized void initUriMap() {
        if (this.initialized) {
            return;
        }
        long startTimeMillis = System.currentTimeMillis();
        try {
            if (optimizeUriLoad) {
                // The configuration value is a JSON array of component ids with a default of "[]".
                // An empty or null result preloads nothing, and every lookup then goes through
                // getUriInfo's database fallback.
                List<String> preloadCompIds = (List) GsonUtil2.fromJson(VitaContext.getConfigCenter().getConfiguration("component.uri_preload_component", "[]"), new TypeToken<List<String>>() {
                }.getType());
                if (preloadCompIds != null && !preloadCompIds.isEmpty()) {
                    putUris(this.database.safelyUriDao().loadByCompIds(preloadCompIds));
                }
            } else {
                putUris(this.database.safelyUriDao().loadAll());
            }
            // Runs only in the main process when the experiment value is exactly the string
            // "true". The check is synchronized, so the IO task waits until this method releases
            // the lock.
            if (VitaUtils.isMainProcess() && TextUtils.equals("true", VitaContext.getConfigCenter().getExpValue("vita_switch_uri_do_completeness_check", "false"))) {
                ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaUriManagerImpl#doCompletenessCheck", () -> doCompletenessCheck());
            }
        } catch (UriTableAccessException e) {
            // Database unavailable: rebuild the uris from the local components instead
            putUris(loadByLocalComps());
        }
        // Set even after the database failure path, so no later call retries loading from the
        // table.
        this.initialized = true;
        UriReporter.reportInitFinish(System.currentTimeMillis() - startTimeMillis);
        Logger2.i(TAG, "initUriMap, vitaUriManager has initialized");
    }

    @Override
    public void clear() {
        // The map is not emptied here; this only forces a blocking initialization.
        Logger2.i(TAG, "init, start do init");
        ensureInitialized();
    }

    @Override
    public boolean isEnabled() {
        if (!this.initialized && !this.initScheduled) {
            this.initScheduled = true;
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaUriManagerImpl#init", () -> ensureInitialized());
        }
        return this.initialized;
    }

    @Override
    public UriInfo getUriInfo(String uri) {
        ensureInitialized();
        List<UriInfo> infos = SafeCollections.get(this.uriMap, uri);
        if (infos != null && !infos.isEmpty()) {
            return SafeCollections.get(infos, 0);
        }
        if (optimizeUriLoad) {
            // Off the main thread the table is queried synchronously, and any rows found are
            // cached and returned at once.
            if (!VitaUtils.isMainThread()) {
                try {
                    List<UriInfo> loadedInfos = this.database.safelyUriDao().load(uri);
                    if (!loadedInfos.isEmpty()) {
                        putUris(loadedInfos);
                        return SafeCollections.get(loadedInfos, 0);
                    }
                } catch (UriTableAccessException e) {
                    Logger2.e(TAG, "getUriInfo, load uri: " + uri + " error!", e);
                }
            } else {
                // On the main thread the load runs on an IO thread instead. This call still
                // returns null, and the cached rows only serve later calls. A read error tagged
                // "invokeOnMainThread" is reported when such rows existed.
                ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaUriManagerImpl#getUriInfo", () -> {
                    try {
                        List<UriInfo> loadedInfos = this.database.safelyUriDao().load(uri);
                        putUris(loadedInfos);
                        if (!loadedInfos.isEmpty()) {
                            String scheme = Uri.parse(uri).getScheme();
                            UriInfo first = SafeCollections.get(loadedInfos, 0);
                            UriReporter.reportReadError("invokeOnMainThread", scheme, uri, first != null ? first.compId : "");
                        }
                    } catch (UriTableAccessException e2) {
                        Logger2.e(TAG, "getUriInfo, load uri: " + uri + " error!", e2);
                    }
                });
            }
        }
        return null;
    }

    /**
     * For each non-null record, an equal entry is removed before the record is appended, so a
     * repeat replaces rather than duplicates. For example, if the list holds [A] and an equal A'
     * is put, the list becomes [A']; putting a distinct B then gives [A', B], and the lookup still
     * returns A'.
     */
    private synchronized void putUris(List<UriInfo> uris) {
        if (uris.isEmpty()) {
            return;
        }
        Iterator it = SafeCollections.iterator(uris);
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            UriInfo info = (UriInfo) it.next();
            if (!(info == null)) {
                List<UriInfo> list = (List) SafeCollections.get(this.uriMap, info.uri);
                if (list == null) {
                    list = new ArrayList();
                    SafeCollections.put(this.uriMap, info.uri, list);
                }
                list.remove(info);
                list.add(info);
            }
        }
    }

    /**
     * Removes matching records from every list. Lists left empty stay in the map as keys, and
     * getUriInfo treats them as misses.
     */
    private synchronized void removeByCompId(String compId) {
        Iterator<Map.Entry<String, List<UriInfo>>> it = this.uriMap.entrySet().iterator();
        while (true) {
            if (it.hasNext()) {
                Map.Entry<String, List<UriInfo>> entry = it.next();
                if (entry != null && entry.getValue() != null) {
                    Iterator infoIterator = SafeCollections.iterator(entry.getValue());
                    while (infoIterator.hasNext()) {
                        UriInfo info = (UriInfo) infoIterator.next();
                        if (!(info == null) && SafeCollections.equals(compId, (Object) info.compId)) {
                            infoIterator.remove();
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    private List<UriInfo> loadByLocalComps() {
        Logger2.i(TAG, "loadByLocalComps, begin");
        List<UriInfo> uris = new ArrayList<>();
        for (LocalComponentInfo comp : this.componentRepository.getAllLocalComps()) {
            uris.addAll(compToUri(comp));
        }
        return uris;
    }

    /**
     * Works in two phases. First it collects invalid records, read from the table under
     * optimizeUriLoad or from the map otherwise, and deletes them from the database only; the map
     * is left unchanged. Then every local component that has schemas but no record is inserted
     * into both the map and the table. If the table load fails, uriCompIds stays empty, so every
     * component with schemas is inserted again.
     */
    private synchronized void doCompletenessCheck() {
        LocalComponentInfo localComp;
        Set<LocalComponentInfo> missingComps = new HashSet<>();
        Collection<LocalComponentInfo> allLocalComps = this.componentRepository.getAllLocalComps();
        List<UriInfo> invalidUris = new ArrayList<>();
        Set<String> uriCompIds = new HashSet<>();
        if (optimizeUriLoad) {
            try {
                Iterator it = SafeCollections.iterator(this.database.safelyUriDao().loadAll());
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    UriInfo info = (UriInfo) it.next();
                    if (!(info == null)) {
                        if (TextUtils.isEmpty(info.compId) || TextUtils.isEmpty(info.uri) || info.uri.startsWith("http://") || this.componentRepository.getLocalComp(info.compId) == null) {
                            invalidUris.add(info);
                        }
                        if (!TextUtils.isEmpty(info.compId)) {
                            uriCompIds.add(info.compId);
                        }
                    }
                }
            } catch (UriTableAccessException e) {
                Logger2.e(TAG, "doCompletenessCheck, load all uri error!", e);
            }
        } else {
            Iterator entryIterator = this.uriMap.entrySet().iterator();
            while (true) {
                if (entryIterator.hasNext()) {
                    Map.Entry<String, List<UriInfo>> entry = (Map.Entry) entryIterator.next();
                    if (entry != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        Iterator infoIterator = SafeCollections.iterator(entry.getValue());
                        while (infoIterator.hasNext()) {
                            UriInfo info = (UriInfo) infoIterator.next();
                            if (!(info == null)) {
                                if (TextUtils.isEmpty(info.compId) || TextUtils.isEmpty(info.uri) || info.uri.startsWith("http://") || this.componentRepository.getLocalComp(info.compId) == null) {
                                    invalidUris.add(info);
                                }
                                if (!TextUtils.isEmpty(info.compId)) {
                                    uriCompIds.add(info.compId);
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        if (!invalidUris.isEmpty()) {
            deleteUris(invalidUris);
            // The count covers every invalid record, not only the http ones.
            UriReporter.reportDeleteHttpUri(SafeCollections.size(invalidUris));
        }
        Iterator compIterator = allLocalComps.iterator();
        while (true) {
            if (compIterator.hasNext()) {
                localComp = (LocalComponentInfo) compIterator.next();
                if (!(localComp == null) && localComp.schemas != null && !localComp.schemas.isEmpty()) {
                    // Matches on uniqueName because compToUri stores uniqueName as each record's
                    // compId.
                    if (!uriCompIds.contains(localComp.uniqueName)) {
                        missingComps.add(localComp);
                    }
                }
            } else {
                Iterator missingIterator = missingComps.iterator();
                while (missingIterator.hasNext()) {
                    LocalComponentInfo comp = (LocalComponentInfo) missingIterator.next();
                    if (!(comp == null)) {
                        insertUri(comp, true);
                    }
                }
                return;
            }
        }
    }

    private boolean isUriEnabled(LocalComponentInfo comp) {
        // False when the component has no schemas, and also false in a non-main process until init
        // has completed.
        return (comp.schemas == null || comp.schemas.isEmpty() || (!VitaUtils.isMainProcess() && !this.initialized)) ? false : true;
    }

    /**
     * Writes to memory always, and to the database only when isUpdate is true. A component that
     * yields no records changes nothing.
     */
    private synchronized void insertUri(LocalComponentInfo comp, boolean isUpdate) {
        Logger2.i(TAG, "insertUri, component: %s", comp);
        ensureInitialized();
        List<UriInfo> uris = compToUri(comp);
        if (uris.isEmpty()) {
            return;
        }
        putUris(uris);
        Logger2.i(TAG, "memory insertUri success, component: %s, uris: %s", comp, uris);
        if (!isUpdate) {
            return;
        }
        try {
            this.database.safelyUriDao().insertAll(uris);
            Logger2.i(TAG, "database insertUri success, component: %s, uris: %s", comp, uris);
        } catch (UriTableAccessException e) {
            Logger2.i(TAG, "database insertUri failed, component: %s, uris: %s", comp, uris);
        }
    }

    private List<UriInfo> compToUri(LocalComponentInfo comp) {
        List<UriInfo> uris = new ArrayList<>();
        // A null component or any missing required field yields an empty list, so callers treat it
        // as having no uris.
        if (comp == null || comp.uniqueName == null || comp.version == null) {
            return uris;
        }
        if (comp.schemas == null || comp.schemas.isEmpty()) {
            return uris;
        }
        if (comp.dirName == null) {
            return uris;
        }
        // A plain http schema is served as https
        if (comp.schemas.remove("http") && !comp.schemas.contains("https")) {
            comp.schemas.add("https");
        }
        String compId = comp.uniqueName;
        String version = comp.version;
        // The checker file sits at <component dir>/<dirName>/<compId>.md5checker. Its file map
        // drives which uris are created.
        File dir = new File(VitaContext.getDirForComponent(compId), comp.dirName);
        String md5checkerPath = new File(dir, compId + ".md5checker").getAbsolutePath();
        Md5Checker checker = Md5CheckerReader.read(md5checkerPath);
        if (checker == null || checker.md5PackMap == null || checker.md5PackMap.isEmpty()) {
            Logger2.w(TAG, "compToUri, md5checker is invalid or md5_list is empty! component: %s, md5checker: %s", comp, checker);
            return uris;
        }
        // The manifest appears in the checker's file map but never becomes a uri.
        String metaDataFileName = compId + ".manifest";
        File filesDir = dir;
        // Target files are resolved against the component's absolute files dir when one is set,
        // and against the version dir otherwise.
        if (!TextUtils.isEmpty(comp.getAbsFilesDir())) {
            filesDir = new File(comp.getAbsFilesDir());
        }
        Iterator it = SafeCollections.iterator(comp.schemas);
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String schema = (String) it.next();
            Iterator packIterator = checker.md5PackMap.entrySet().iterator();
            while (true) {
                if (packIterator.hasNext()) {
                    Map.Entry<String, Md5Checker.Md5Pack> entry = (Map.Entry) packIterator.next();
                    if (entry != null) {
                        String relPath = entry.getKey();
                        Md5Checker.Md5Pack pack = entry.getValue();
                        if (relPath != null && !SafeCollections.equals(relPath, (Object) metaDataFileName)) {
                            String uriString = schema + "://" + relPath;
                            File targetFile = new File(filesDir, relPath);
                            // A missing file still produces a record, with an empty targetPath;
                            // the problem is only logged.
                            String targetPath = "";
                            if (targetFile.isFile()) {
                                targetPath = targetFile.getAbsolutePath();
                            } else {
                                Logger2.w(TAG, "compToUri, file is invalid! component: %s, file: %s", comp, targetFile);
                            }
                            // When a pack entry is missing, the size falls back to 0 and the md5
                            // to null.
                            long targetSize = pack != null ? pack.length : 0L;
                            String targetMd5 = pack != null ? pack.md5 : null;
                            uris.add(new UriInfo(uriString, compId, version, relPath, targetPath, targetSize, targetMd5));
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return uris;
    }

    /**
     * Removes every cached record of the component from memory. The table is changed only when
     * isUpdate is true. A null uniqueName aborts the call before anything changes.
     */
    private synchronized void deleteUri(LocalComponentInfo comp, boolean isUpdate) {
        Logger2.i(TAG, "deleteUri, component: %s", comp);
        ensureInitialized();
        String compId = comp.uniqueName;
        if (compId == null) {
            Logger2.w(TAG, "deleteUri, compId is null!");
            return;
        }
        removeByCompId(compId);
        Logger2.i(TAG, "memory deleteUri success, component: %s", comp);
        if (!isUpdate) {
            return;
        }
        try {
            this.database.safelyUriDao().deleteByCompId(compId);
            Logger2.i(TAG, "database deleteUri success, component: %s", comp);
        } catch (UriTableAccessException e) {
            Logger2.i(TAG, "database deleteUri failed, component: %s", comp);
        }
    }

    /**
     * Deletes from the database only; the in-memory map keeps these records. An empty list returns
     * before any init.
     */
    private synchronized void deleteUris(List<UriInfo> uris) {
        Logger2.i(TAG, "deleteUris, uris: %s", uris);
        if (uris.isEmpty()) {
            return;
        }
        ensureInitialized();
        try {
            this.database.safelyUriDao().deleteAll(uris);
            Logger2.i(TAG, "database deleteUris success, uris: %s", uris);
        } catch (UriTableAccessException e) {
            Logger2.i(TAG, "database deleteUris failed, uris: %s", uris);
        }
    }

    /**
     * Deletes by compId and then re-inserts, so files dropped from the new version don't linger.
     * The nested synchronized calls re-enter the lock this thread already holds.
     */
    private synchronized void updateUri(LocalComponentInfo comp, boolean isUpdate) {
        Logger2.i(TAG, "updateUri begin, component: %s", comp);
        ensureInitialized();
        deleteUri(comp, isUpdate);
        insertUri(comp, isUpdate);
        Logger2.i(TAG, "updateUri finish, component: %s", comp);
    }
}
