/*
 * Manages the on-disk files of locally installed components: it measures their size, copies
 * bundled assets out, prunes files that no manifest still lists, deletes stale top-level folders
 * and copies patched files back into place. init creates the one instance and registers it with
 * VitaContext, and every per-component record comes from the local component repository reached
 * through VitaContext. The list of files for a component is read from its .manifest file. Each
 * deletion pass is bracketed by a .dirty marker in the component directory, so a pass that was cut
 * short is redone by the next autoClean, and the private lock object serialises the directory
 * cleaners. Removal requests from cleanComps and the asynchronous saveCompInfo tasks meet in
 * pendingCompIds and removedCompIds, and the waiting listeners fire once every pending id has been
 * processed.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.core.log.Logger;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.block.VersionBlockHelper;
import com.valdanor.pinduoduo.arch.vita.CleanListener;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IVitaProvider;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ComponentManifest;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.ArrayMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.SetUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheck;
import com.valdanor.pinduoduo.vita.patch.md5.Md5FileReader;
import com.valdanor.pinduoduo.vita.patch.md5.PatchUtils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 文件管理类
 */
public class VitaFileManager implements LocalCompRepository {
    /**
     * Returned by getCompVersion when the repository has no record for the key.
     */
    public static final String DEFAULT_VERSION = "0.0.0";
    public static final String ZERO_VERSION = "0";
    private static final String TAG = "Vita.VitaFileManager";
    /**
     * Created inside a component directory before files are deleted and removed afterwards; if it
     * is still present, a clean did not finish and autoClean will redo that directory.
     */
    private static final String DIRTY_FILE_NAME = ".dirty";
    /**
     * Appended to a component key to form its manifest file name, so key "a.b" gives
     * "a.b.manifest"; verifyCompFile and removeComp skip entries with this suffix.
     */
    private static final String MANIFEST_SUFFIX = ".manifest";
    /**
     * Suffix of the per-component checksum file whose entries getCompFileSize sums to get a size.
     */
    public static final String MD5_CHECKER_SUFFIX = ".md5checker";
    @SuppressWarnings("unused")
    private static final String COMPONENT_DIR_NAME = "component";
    /**
     * Config key read in cleanCompDir with a default of true; while its flow control is off,
     * components in subdirectories are not used to decide which files to keep.
     */
    private static final String AB_SHOULD_JUDGE_SUB_DIR = "ab_should_judge_sub_dir_53500";
    private static final String MMKV_NAME = "Vita";

    /**
     * Set once by init; the constructor also registers the same object with VitaContext.
     */
    private static VitaFileManager instance;
    /**
     * Static and filled lazily by getMmkv; it holds the last autoClean timestamp and the running
     * total of bytes removed by flushCache.
     */
    private static IVitaMMKV mmkv;
    /**
     * Ids passed to cleanComps that still wait for a saveCompInfo task to report them removed;
     * when this set becomes empty, the waiting listeners are called.
     */
    private final Set<String> pendingCompIds = new CopyOnWriteArraySet<>();
    /**
     * Ids whose removal task finished before cleanComps asked for them; cleanComps drops these
     * from its request and then clears the set.
     */
    private final Set<String> removedCompIds = new CopyOnWriteArraySet<>();
    /**
     * Listeners waiting on the current batch; each one is called once with pendingSize and then
     * discarded.
     */
    private final List<CleanListener> cleanListeners = new CopyOnWriteArrayList<>();

    private final IVitaProvider provider;
    private Gson gson;
    /**
     * The .trash directory, cached after the first getTrashDir call creates or checks it.
     */
    private File trashDir;

    /**
     * Running sums of the first and second values of the pairs that cleanComps received for the
     * current batch; reset to (0, 0) when the batch finishes.
     */
    private Pair<Long, Long> pendingSize = new Pair<>(0L, 0L);

    private VitaFileManager(IVitaProvider provider) {
        VitaContext.setVitaFileManager(this);
        this.provider = provider;
        // Runs after provider is assigned, because getMmkv asks the provider for the store.
        initFields();
    }

    private void initFields() {
        long timestamp = SystemClock.elapsedRealtime();
        gson = new Gson();
        // Goes through getMmkv, which asks the provider only while the static field is still null.
        mmkv = getMmkv();
        Logger.i(TAG, "VitaFileManager init cost: %d", SystemClock.elapsedRealtime() - timestamp);
    }

    public static void init(IVitaProvider provider) {
        // Locks on the class, so concurrent init calls create at most one instance; any later call
        // only logs and returns.
        synchronized (VitaFileManager.class) {
            if (instance != null) {
                Logger.e(TAG, "The VitaFileManager has already been init");
                return;
            }

            Logger.i(TAG, "start create VitaFileManager");
            long timestamp = SystemClock.elapsedRealtime();
            instance = new VitaFileManager(provider);
            Logger.i(TAG, "finish create VitaFileManager. cost: %d", SystemClock.elapsedRealtime() - timestamp);
        }
    }

    /**
     * 用于获取KV存储实例
     */
    @Override
    public synchronized IVitaMMKV getMmkv() {
        // Fetches the store named "Vita" on first use; the method is synchronized on this
        // instance, so two callers cannot both create it.
        if (mmkv == null) {
            long timestamp = SystemClock.elapsedRealtime();
            mmkv = provider.provideMmkv(MMKV_NAME, true, null);
            Logger.i(TAG, "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - timestamp);
        }
        return mmkv;
    }

    /**
     * 计算占用空间大小
     *
     */
    @Override
    public HashMap<String, Float> computeStorageUsage(DiskSpaceMonitor.DiskSizeStats sizeStats) {
        // Walks the direct children of both the component directory and the vita directory. Each
        // child directory gets a map entry keyed by its name, giving its file bytes in kilobytes
        // rounded to two decimals; loose files only add to the total. Side effects accumulate into
        // sizeStats: incDirSize also counts each directory entry's own length, emptyDirSize counts
        // the length of empty directories, and totalSize ends as the summed file bytes.
        HashMap<String, Float> spaceSizeMap = new HashMap<>();
        File[] componentFiles = VitaContext.getComponentDir().listFiles();
        List<File> listFile;
        if (componentFiles == null) {
            listFile = new ArrayList<>();
        } else {
            listFile = new ArrayList<>(Arrays.asList(componentFiles));
        }
        File[] vitaFiles = VitaContext.getVitaDir().listFiles();
        // listFiles returns null for a missing or unreadable directory, so null becomes an empty
        // list instead of failing.
        listFile.addAll(vitaFiles == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(vitaFiles)));
        sizeStats.incDirSize += VitaContext.getComponentDir().length();
        sizeStats.incDirSize += VitaContext.getVitaDir().length();
        // When neither root has children, both roots are counted as empty and an empty map is
        // returned; totalSize is left as it was.
        if (SafeCollections.size(listFile) <= 0) {
            Logger.w(TAG, "calculateCompTakeUpSpace listFile is empty");
            sizeStats.emptyDirSize += VitaContext.getComponentDir().length();
            sizeStats.emptyDirSize += VitaContext.getVitaDir().length();
            return spaceSizeMap;
        }
        long totalSize = 0;
        Iterator iterator = SafeCollections.iterator(listFile);
        while (iterator.hasNext()) {
            File compDir = (File) iterator.next();
            if (compDir == null) {
                continue;
            }
            if (compDir.isDirectory()) {
                // A directory whose name CompIdUtils.shouldIgnoreCompSubMd5 matches is deleted
                // here instead of measured, so it appears in neither the map nor the total.
                if (CompIdUtils.shouldIgnoreCompSubMd5(compDir.getName())) {
                    StorageUtils.clearDir(compDir, "BS");
                    Logger.i(TAG, "delete dir: %s", compDir.getName());
                } else {
                    sizeStats.incDirSize += compDir.length();
                    long dirTotalSize = calcDirSize(compDir, sizeStats);
                    totalSize += dirTotalSize;

                    // Bytes become kilobytes, so 1536 bytes of files maps to 1.5 and 2048 bytes
                    // maps to 2.0.
                    SafeCollections.put(spaceSizeMap, compDir.getName(), Float.valueOf(VitaUtils.roundToTwoDecimals(dirTotalSize / 1024.0f)));
                }
            } else {
                totalSize += compDir.length();
            }
        }
        // totalSize is overwritten, and the same bytes are then added to incDirSize, so incDirSize
        // ends as file bytes plus directory entry lengths.
        sizeStats.totalSize = totalSize;
        sizeStats.incDirSize += totalSize;
        Logger.d(TAG, "calculateCompTakeUpSpace spaceSizeMap: %s", spaceSizeMap);
        return spaceSizeMap;
    }

    /**
     * Recursive sum of the regular file lengths beneath compDir. Each nested directory adds its
     * own entry length to incDirSize, while an empty or unlistable directory adds its length to
     * emptyDirSize and contributes 0.
     */
    private long calcDirSize(File compDir, DiskSpaceMonitor.DiskSizeStats sizeStats) {
        long currentSize = 0L;
        File[] listFile = compDir.listFiles();
        if (listFile == null || listFile.length <= 0) {
            sizeStats.emptyDirSize += compDir.length();
            return currentSize;
        }

        for (File file : listFile) {
            if (file != null) {
                if (!file.isDirectory()) {
                    currentSize += file.length();
                } else {
                    sizeStats.incDirSize += file.length();
                    currentSize += calcDirSize(file, sizeStats);
                }
            }
        }
        return currentSize;
    }

    @Override
    public boolean isCompVersionMatched(String sourcePath, String dirName) {
        // Copies the asset at sourcePath, recursively, to the filesystem path dirName and returns
        // whether every copy succeeded. A non-empty result from AssetManager.list means a folder,
        // so each child is copied to dirName/child; otherwise the path is opened as a file and
        // streamed in 1 KB chunks. One failed entry makes the result false, but the remaining
        // siblings are still copied.
        InputStream inputStream = null;
        FileOutputStream fos = null;
        boolean fileOrDirectory = true;
        try {
            String[] names = VitaManagerImpl.getContext().getAssets().list(sourcePath);
            if (names != null && names.length > 0) {
                // It is a folder
                for (String name : names) {
                    String subSourcePath = null;
                    // A null, empty or "/" source means the asset root, where children are
                    // addressed by bare name. Otherwise "comp" plus "a.js" gives "comp/a.js", and
                    // "comp/" plus "a.js" also gives "comp/a.js".
                    if (sourcePath == null || "".equals(sourcePath) || File.separator.equals(sourcePath)) {
                        subSourcePath = name;
                    } else {
                        subSourcePath = sourcePath.endsWith(File.separator) ? sourcePath + name : sourcePath + File.separator + name;
                    }
                    // File.separator There is a slash between dirName and name
                    if (!isCompVersionMatched(subSourcePath, dirName + File.separator + name)) {
                        fileOrDirectory = false;
                    }
                }
            } else {
                // It is a file
                try {
                    File file = new File(dirName);
                    File parentFile = file.getParentFile();
                    // Creates missing parent directories so that the FileOutputStream can open the
                    // target path.
                    if (parentFile != null && !parentFile.exists()) {
                        file.getParentFile().mkdirs();
                    }
                    inputStream = VitaManagerImpl.getContext().getAssets().open(sourcePath);
                    fos = new FileOutputStream(new File(dirName));
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                } catch (Exception e) {
                    Logger.e(TAG, "copyFile exception", e);
                    fileOrDirectory = false;
                } finally {
                    VitaUtils.closeQuietly(inputStream);
                    VitaUtils.closeQuietly(fos);
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "copyFile exception", e);
            fileOrDirectory = false;
        }
        return fileOrDirectory;
    }

    /**
     * 若两次检测间隔小于24时，则不执行后续逻辑
     */
    @Override
    public void reloadLocalComps() {
        // Schedules autoClean at most once per 24 hours (86,400,000 ms), judged by the timestamp
        // that autoClean stores after a completed run. A stored value of 0, which is also the
        // default, skips the check, so a first call always schedules.
        long lastClean = mmkv.getLong("lastAutoCleanTimestamp", 0);
        if (lastClean > 0) {
            long interval = System.currentTimeMillis() - lastClean;
            if (interval < 24 * 60 * 60 * 1000) {
                return;
            }
        }

        VitaFileManager self = this;
        FsOperationExecutor.get().submit(() -> self.autoClean());
    }

    private void autoClean() {
        // Takes the GC write lock with a 1000 ms timeout so that this does not run alongside other
        // GC work. If the lock is not obtained, the run is skipped and no timestamp is written, so
        // a later reloadLocalComps can try again.
        if (!VitaContext.getFileSystem().getGCLock().tryLockWriteTimeout("innerAutoClean", 1000)) {
            Logger.w(TAG, "can not lock gc in 1000ms");
            return;
        }

        Logger.i(TAG, "Start autoClean");
        Set<String> dirNames = collectDirNames();
        for (String dirName : dirNames) {
            // Only directories that still carry a .dirty marker, left by an interrupted clean, are
            // cleaned again.
            if (hasDirtyFile(dirName)) {
                cleanCompDir(dirName);
            }
        }
        Logger.i(TAG, "End autoClean");
        // Written only after all directories are processed; reloadLocalComps reads this value for
        // its 24-hour check.
        mmkv.putLong("lastAutoCleanTimestamp", System.currentTimeMillis()).commit();

        VitaContext.getFileSystem().getGCLock().unlockWrite("innerAutoClean");
    }

    /**
     * Directory names of every recorded component except those using the new directory layout; the
     * HashSet merges components that share a directory.
     */
    private Set<String> collectDirNames() {
        Set<String> dirNames = new HashSet<>();
        for (LocalComponentInfo info : loadLocalComps()) {
            if (info.useNewDir) {
                continue;
            }
            dirNames.add(info.dirName);
        }
        return dirNames;
    }

    private Collection<LocalComponentInfo> loadLocalComps() {
        return VitaContext.getModuleProvider().getLocalComponentRepo().getAllLocalComps();
    }

    @Override
    public void deleteCompDir(String compDirName) {
        // Runs on the caller's thread, unlike saveCompInfo, which submits its work to
        // FsOperationExecutor.
        cleanCompDir(compDirName);
    }

    @Override
    public void saveCompInfo(String compId, String compName, String compVersion, boolean isIgnoreCompVersion, String deleteReasonType) {
        // Each task ends with updateRemovedCompId, so the id counts toward any batch started by
        // cleanComps. With isIgnoreCompVersion set, no files are touched, and compName is used as
        // the directory name for cleanCompKey.
        Runnable action = () -> {
            if (isIgnoreCompVersion) {
                Logger.i(TAG, "clean by comp key using new dir, compId: %s", compId);
                updateRemovedCompId(compId);
                return;
            }
            cleanCompKey(compId, compName, compVersion, deleteReasonType);
            updateRemovedCompId(compId);
        };
        FsOperationExecutor.get().submit(action, compId);
    }

    /**
     * The returned set holds the files to delete. It starts with this component's manifest entries
     * plus the name of its own manifest file, then subtracts every file that another recorded
     * component still lists, whether that component lives in the same directory or in a
     * subdirectory.
     */
    private Set<String> collectKeepFiles(String compDirName, String componentKey, String componentVer) throws Exception {
        Set<String> allKeepFiles = new HashSet<>(readManifestFiles(compDirName, componentKey, componentVer));
        allKeepFiles.add(getManifestName(componentKey));
        for (LocalComponentInfo otherCompINfo : loadLocalComps()) {
            // The component itself is skipped, matched by uniqueName.
            if (TextUtils.equals(otherCompINfo.uniqueName, componentKey)) {
                continue;
            }

            // 同一目录下的子组件
            if (otherCompINfo.dirName.equals(compDirName)) {
                // A sibling in the same directory lists paths relative to that directory, so they
                // are subtracted unchanged.
                Logger.i(TAG, "read manifest of %s", compDirName);
                Set<String> files = readManifestFiles(compDirName, otherCompINfo.uniqueName, otherCompINfo.version);
                // 将子组件所需要的文件从需要删除的文件列表里删除
                SetUtils.removeAll(allKeepFiles, files);
            }

            // 子目录下的组件
            if (otherCompINfo.dirName.startsWith(compDirName + File.separator)) {
                // A component in a subdirectory lists paths relative to its own directory; they
                // are prefixed with the relative part, so for compDirName "a", a component in
                // "a/b" listing "x.js" protects "b/x.js".
                Logger.i(TAG, "read manifest of %s", otherCompINfo.dirName);
                Set<String> files = readManifestFiles(otherCompINfo.dirName, otherCompINfo.uniqueName, otherCompINfo.version);
                // 将子组件和其子目录所需要的文件从需要删除的文件列表里删除
                Set<String> files2 = new HashSet<>();
                // Drops compDirName and the separator, so "a/b/c" with compDirName "a" gives
                // "b/c".
                String subDirName = otherCompINfo.dirName.substring(compDirName.length() + 1);
                for (String f : files) {
                    if (f == null) {
                        continue;
                    }
                    files2.add(subDirName + File.separator + f);
                }
                SetUtils.removeAll(allKeepFiles, files2);
            }
        }
        return allKeepFiles;
    }

    /**
     * Deletes one component's files from a possibly shared directory while leaving files that
     * other components still list. It runs under lock together with cleanCompDir and removeComp,
     * so those three never delete files at the same time.
     */
    private void cleanCompKey(String componentKey, String compDirName, String componentVer, String deleteReasonType) {
        synchronized (lock) {
            Logger.i(TAG, "start to clean component key: %s", componentKey);
            try {
                //1.通知组件开始更新
                if (ABUtils.enableDeleteNotify()) {
                    // When the AB switch is on, listeners get the start and before-update notices
                    // before files disappear and an updated notice afterwards.
                    Set<String> compKeySet = new HashSet<>();
                    compKeySet.add(componentKey);
                    ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(compKeySet);
                    ((VitaManagerImpl) VitaContext.getVitaManager()).notifyBeforeCompUpdate(componentKey, componentVer, null);
                }
                //2.删除组件文件
                File compDir = new File(VitaContext.getComponentDir(), compDirName);
                // Measured before deletion, because getCompFileSize only counts files that still
                // exist.
                long compSize = getCompFileSize(componentKey, compDir.getAbsolutePath());

                Set<String> allKeepFiles = collectKeepFiles(compDirName, componentKey, componentVer);

                Logger.i(TAG, "scan dir finish, need delete file count:%d", allKeepFiles.size());

                // The marker goes in before deletion and comes out after it; if the process dies
                // in between, autoClean later finds the marker and re-cleans the directory from
                // the manifests.
                createDirtyFile(compDirName);
                for (String fileName : allKeepFiles) {
                    File file = new File(compDir, fileName);
                    // isFile skips entries that are missing or are directories.
                    if (file.isFile()) {
                        Logger.i(TAG, "start to delete file:%s", fileName);
                        SensitiveApiGuard.deleteFile(file);
                    }
                }
                deleteDirtyFile(compDirName);
                Logger.i(TAG, "finish clean component, componentKey=%s", componentKey);
                if (ABUtils.enableDeleteNotify()) {
                    ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompUpdated(componentKey);
                }
                ApmTool.reportDeleteComponent(componentKey, compSize, componentVer, deleteReasonType);
            } catch (Exception e) {
                Logger.e(TAG, "clean components Error: %s", SafeCollections.stackTraceOf(e));
                Map<String, String> extra = ArrayMapBuilder.<String, String>create().put("component_type", compDirName).build();
                if (e instanceof ManifestReader.ManifestParseException) {
                    ManifestReader.ManifestParseException pe = (ManifestReader.ManifestParseException) e;
                    getCompInfoByName(pe.compUniqueName);
                    SafeCollections.put(extra, "comp_key", pe.compUniqueName);
                    SafeCollections.put(extra, "comp_version", pe.compVersion);
                }
                // Any failure, including a manifest parse error, is reported against the component
                // key; if it happens after the marker was created, the marker stays for autoClean.
                VitaContext.getModuleProvider().getErrorTracker().report(componentKey, 9, SafeCollections.stackTraceOf(e));
            }
        }
    }

    @Override
    public Set<String> getCompFileSet(String componentKey) {
        // Returns a copy of the cached manifest's file list, or null when the cache holds no
        // manifest for the key, so callers must handle null.
        ComponentManifest manifest = VitaContext.getManifestCache().getManifest(componentKey);
        if (manifest == null) {
            return null;
        }

        return new HashSet<>(manifest.getFiles());
    }

    private void createDirtyFile(String compDirName) {
        // An existing marker from an earlier interrupted clean is kept as it is; if creation
        // fails, it is only logged and the deletion goes ahead without a marker.
        if (hasDirtyFile(compDirName)) {
            Logger.w(TAG, "createDirtyFile compDirName: %s is dirty existed", compDirName);
            return;
        }
        File dirtyFile = getDirtyFile(compDirName);
        try {
            dirtyFile.createNewFile();
        } catch (IOException e) {
            Logger.e(TAG, "fail to create dirty file, compDirName is " + compDirName, e);
        }
    }

    private void deleteDirtyFile(String compDirName) {
        if (hasDirtyFile(compDirName)) {
            File dirtyFile = getDirtyFile(compDirName);
            SensitiveApiGuard.deleteFile(dirtyFile);
        }
    }

    private File getDirtyFile(String compDirName) {
        // The path is componentDir/compDirName/.dirty, so directory "comp_a" gives
        // <componentDir>/comp_a/.dirty.
        return new File(VitaContext.getComponentDir() + File.separator + compDirName, DIRTY_FILE_NAME);
    }

    private boolean hasDirtyFile(String compDirName) {
        File dirtyFile = getDirtyFile(compDirName);
        return SafeCollections.exists(dirtyFile);
    }

    /**
     * Serialises cleanCompKey, cleanCompDir and removeComp; it is separate from the monitor on
     * this instance that the synchronized methods use.
     */
    private final Object lock = new Object();

    private void cleanCompDir(String compDirName) {
        synchronized (lock) {
            Logger.i(TAG, "start to clean components dir: %s", compDirName);
            try {
                // Deletes everything in the directory except files that a recorded old-layout
                // component still lists, either for this directory or for a subdirectory; the
                // subdirectory case applies only while the flow-control switch is on.
                File compDir = new File(VitaContext.getComponentDir(), compDirName);
                //1.先检查文件是否存在
                if (!compDir.exists()) {
                    Logger.i(TAG, "innerCleanByDir, compDirName: %s not exist", compDir.getAbsolutePath());
                    return;
                }
                Set<String> keepFiles = new HashSet<>();
                boolean hasCompDir = false;
                // Read once per clean, so a change in config only affects later cleans.
                boolean shouldJudgeSubDir = VitaContext.getConfigCenter().isFlowControl(AB_SHOULD_JUDGE_SUB_DIR, true);
                for (LocalComponentInfo compInfo : loadLocalComps()) {
                    if (compInfo.useNewDir) {
                        continue;
                    }

                    // 同一目录下的子组件
                    if (compInfo.dirName.equals(compDirName)) {
                        // Manifest paths of same-directory components are kept as they are.
                        Logger.i(TAG, "read manifest of %s", compDirName);
                        keepFiles.addAll(readManifestFiles(compDirName, compInfo.uniqueName, compInfo.version));
                        hasCompDir = true;
                    }

                    // 子目录下的组件
                    if (shouldJudgeSubDir && compInfo.dirName.startsWith(compDirName + File.separator)) {
                        // Paths from a subdirectory component are prefixed with the relative
                        // subdirectory, as in collectKeepFiles.
                        Logger.i(TAG, "read manifest of %s", compInfo.dirName);
                        Set<String> files = readManifestFiles(compInfo.dirName, compInfo.uniqueName, compInfo.version);
                        // 保留子目录下组件所需要的文件
                        Set<String> files2 = new HashSet<>();
                        for (String f : files) {
                            if (f == null) {
                                continue;
                            }
                            files2.add(compInfo.dirName.substring(compDirName.length() + 1) +
                                    File.separator + f);
                        }
                        keepFiles.addAll(files2);
                        hasCompDir = true;
                    }
                }
                // If components own this directory but their manifests produced no files, the
                // problem is reported and nothing is deleted; a directory that no component owns
                // reaches clearFilesOnKeep with an empty keep set.
                if (keepFiles.isEmpty() && hasCompDir) {
                    Logger.e(TAG, "manifest is empty, dir is %s", compDirName);
                    VitaContext.getModuleProvider().getErrorTracker().report(8, "Manifest parsing error, keepFiles is empty");
                    return;
                }

                createDirtyFile(compDirName);
                VitaUtils.clearFilesOnKeep(compDir, keepFiles);
                deleteDirtyFile(compDirName);
                Logger.i(TAG, "finish clean components");
            } catch (Exception e) {
                Logger.e(TAG, "clean components Error: %s", SafeCollections.stackTraceOf(e));
                Map<String, String> extra = ArrayMapBuilder.<String, String>create().put("component_type", compDirName).build();
                if (e instanceof ManifestReader.ManifestParseException) {
                    ManifestReader.ManifestParseException pe = (ManifestReader.ManifestParseException) e;
                    getCompInfoByName(pe.compUniqueName);
                    SafeCollections.put(extra, "comp_key", pe.compUniqueName);
                    SafeCollections.put(extra, "comp_version", pe.compVersion);
                }
                VitaContext.getModuleProvider().getErrorTracker().report(9, SafeCollections.stackTraceOf(e));
            }
        }
    }

    @Override
    public File getCompFile(String compDirName, String componentName) {
        // The manifest path is <root for componentName>/<compDirName>/<componentName>.manifest.
        String path = compDirName + File.separator + componentName + MANIFEST_SUFFIX;
        return new File(VitaContext.getDirForComponent(componentName), path);
    }

    public String getManifestName(String componentName) {
        return componentName + MANIFEST_SUFFIX;
    }

    @Override
    public Set<String> readManifestFiles(String dirName, String compName, String compVersion) throws IOException, ManifestReader.ManifestParseException {
        // While the provider's fixManifestNotFound switch is on, the manifest is read only if the
        // repository record matches both the requested directory and version; any mismatch or
        // missing record gives an empty set without reading.
        if (VitaContext.getVitaProvider().fixManifestNotFound()) {
            LocalComponentInfo componentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compName);
            if (componentInfo == null) {
                Logger.w(TAG, "readKeepFiles error, compId %s, comp not exist", compName);
                return new HashSet<>(0);
            }

            if (!TextUtils.equals(componentInfo.dirName, dirName) || !TextUtils.equals(componentInfo.version, compVersion)) {
                Logger.w(TAG, "readKeepFiles error, compId %s, excepted compDir: %s, compVersion: %s, but get compDir: %s, compVersion: %s", compName, dirName, compVersion, componentInfo.dirName, componentInfo.version);
                return new HashSet<>(0);
            }
        }

        File manifestFile = getCompFile(dirName, compName);
        // A missing manifest is reported and gives an empty set instead of throwing, so callers
        // such as cleanCompDir and verifyCompFile see an empty list.
        if (!SafeCollections.exists(manifestFile)) {
            getCompInfoByName(compName);
            Logger.w(TAG, "readKeepFiles manifestFile no exist, compDir: %s compName: %s", dirName, compName);
            VitaContext.getModuleProvider().getErrorTracker().report(compName, 8, "Manifest file not found");
            return new HashSet<>(0);
        }

        return ManifestReader.readKeep(manifestFile, compName, compVersion);
    }

    /**
     * 返回组件大小（单位byte）
     */
    @Override
    public long getCompFileSize(String compKey, String dirPath) {
        // The size in bytes is the checker file's own length plus the recorded length of each
        // listed file that currently exists; files missing on disk are not counted. For example, a
        // 200-byte checker listing a.js (1000) and b.js (500), with only a.js present, gives 1200.
        // -1 means an empty argument, no checker file, a parse failure or any other error.
        if (TextUtils.isEmpty(compKey) || TextUtils.isEmpty(dirPath)) {
            return -1;
        }

        try {
            String checkerFileName = compKey + MD5_CHECKER_SUFFIX;
            File checkerFile = new File(dirPath, checkerFileName);
            if (!checkerFile.exists()) {
                Logger.w(TAG, "md5checker file doesn't exists");
                return -1;
            }
            String md5CheckerStr = Md5FileReader.readFile(checkerFile);
            Md5Checker md5Checker = PatchUtils.fromJson(gson, md5CheckerStr, Md5Checker.class);
            if (md5Checker == null) {
                Logger.w(TAG, "md5checker file parse error");
                return -1;
            }
            long total = checkerFile.length();
            Map<String, Md5Checker.Md5Pack> md5PackMap = md5Checker.md5PackMap;
            if (md5PackMap != null) {
                for (Map.Entry<String, Md5Checker.Md5Pack> entry : md5PackMap.entrySet()) {
                    File file = new File(dirPath, entry.getKey());
                    if (file.exists()) {
                        total += entry.getValue().length;
                    }
                }
            }
            return total;
        } catch (Throwable e) {
            Logger.e(TAG, "get component size error", e);
            return -1;
        }
    }

    @Override
    public String resolveCompPath(String componentKey) {
        // Null when the repository has no record; otherwise the root for the key joined with the
        // record's dirName.
        LocalComponentInfo compInfo = getLocalCompInfo(componentKey);
        if (compInfo != null) {
            return getResourcePath(componentKey, compInfo.dirName);
        }
        return null;
    }

    @Override
    public String getResourcePath(String componentKey, String compDirName) {
        // An empty directory name gives null, so the result is never just the bare root.
        if (TextUtils.isEmpty(compDirName)) {
            Logger.w(TAG, "getLocalComponentAbsPath dir is empty");
            return null;
        }

        return VitaContext.getDirForComponent(componentKey).getAbsolutePath() + File.separator + compDirName;
    }

    @Override
    public boolean isCompAvailable(IVitaComponent component) {
        // True only for an existing directory with at least one entry; listFiles returns null for
        // missing paths and for non-directories, which makes the result false.
        if (component == null) {
            return false;
        }
        File dir = new File(VitaContext.getComponentDir(), component.dirName());
        File files[] = dir.listFiles();
        if (files == null) {
            return false;
        } else {
            return SafeCollections.exists(dir) && dir.isDirectory() && files.length > 0;
        }
    }

    @Override
    public File getTrashDir() {
        // Created on first call and then reused; a plain file named .trash is deleted and replaced
        // by a directory.
        if (trashDir != null) {
            return trashDir;
        }
        File trash = new File(VitaContext.getComponentDir(), ".trash");
        if (!SafeCollections.exists(trash)) {
            trash.mkdirs();
        } else if (!trash.isDirectory()) {
            SensitiveApiGuard.deleteFile(trash);
            trash.mkdirs();
        }
        trashDir = trash;
        return trashDir;
    }

    /**
     * 清理垃圾文件
     */
    @Override
    public void cleanUpInvalid() {
        // Runs on an IO pool thread and clears each child of .trash through StorageUtils.clearDir;
        // the .trash directory itself stays.
        Logger.i(TAG, "cleanTrashAsync");
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaFileManager#cleanTrashAsync", () -> {
            File trash = getTrashDir();
            File files[] = trash.listFiles();
            if (files != null) {
                for (File file : files) {
                    StorageUtils.clearDir(file, "com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager");
                }
                Logger.i(TAG, "cleanTrashAsync, file count: %s", files.length);
            }
        });
    }

    /**
     * @param name 组件位于assets文件夹内的名字
     * @return 组件是否存在
     */
    private boolean existsInAssets(String name) {
        // Matches the exact name against the entries of the assets "component" folder; an
        // IOException gives false.
        try {
            String[] fileNames = VitaManagerImpl.getContext().getAssets().list("component");
            if (fileNames == null) {
                return false;
            }
            for (String assetFileName : fileNames) {
                if (SafeCollections.isEqual(assetFileName, name)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "fail to verify asset file when decompress component from asset into local file: ", e.getMessage());
            return false;
        }
        return false;
    }


    /**
     * 创建跨进程文件锁
     *
     * @param fileName 文件名
     */
    public Pair<FileChannel, FileLock> createProcessLock(String fileName) {
        // channel.lock() blocks until an exclusive lock on the file is held, which also excludes
        // other processes. The file is opened in append mode so existing content is kept. On
        // failure the channel is closed and null is returned; a returned pair should be passed to
        // releaseProcessLock.
        FileChannel channel = null;
        try {
            File lockFile = new File(VitaContext.getComponentDir(), fileName);
            channel = new FileOutputStream(lockFile, true).getChannel();
            FileLock lock = channel.lock();
            return new Pair<>(channel, lock);
        } catch (Exception exception) {
            Logger.e(TAG, "createProcessLock exception: ", exception);
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    Logger.e(TAG, "createProcessLock lock failed", exception);
                }
            }
        }

        return null;
    }

    /**
     * 释放跨进程文件锁，先释放文件锁再关闭文件通道
     */
    public boolean releaseProcessLock(Pair<FileChannel, FileLock> lock) {
        // A null pair gives false. The lock is released before the channel is closed, and any
        // exception during either step gives false.
        if (lock == null) {
            return false;
        }
        try {
            if (lock.second != null) {
                lock.second.release();
            }
            if (lock.first != null) {
                lock.first.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "release lock failed", e);
            return false;
        }
        return true;
    }

    @Override
    @Deprecated
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        // A new list, so callers can change it without touching the collection the repository
        // returned.
        return new ArrayList<>(loadLocalComps());
    }

    @Override
    @Deprecated
    public synchronized LocalComponentInfo getLocalCompInfo(String compId) {
        // An empty or null key gives null without querying the repository.
        if (TextUtils.isEmpty(compId)) {
            Logger.w(TAG, "getLocalComponent componentKey empty");
            return null;
        }
        return VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
    }

    @Override
    public synchronized List<UpdateComp> getPendingUpdates(String compId) {
        // Builds the update list for one component. A record that fails isHitAppVersion is
        // reported, its version is blocked through VersionBlockHelper, and it is dropped, so the
        // list may be empty. The single record is wrapped in an ArrayList because
        // Collections.singleton does not support iterator.remove. The remainder goes through
        // UpdateComp.fromLocalCompForSoDiff, FakeCompHelper.mergeFakeComps results are appended,
        // and a null from either is treated as empty.
        LocalComponentInfo componentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        Collection<LocalComponentInfo> updateComps = null;
        if (componentInfo == null) {
            updateComps = new ArrayList<>();
        } else {
            // 需要可删除的集合，下面会移除不满足版本的组件
            updateComps = new ArrayList<>(Collections.singleton(componentInfo));
        }
        if (!updateComps.isEmpty()) {
            Iterator<LocalComponentInfo> iterator = updateComps.iterator();
            while (iterator.hasNext()) {
                LocalComponentInfo comp = iterator.next();
                if (!comp.isHitAppVersion()) {
                    Logger.w(TAG, "not meet app version, comp: %s, minAppVersion: %s, maxAppVersion: %s",
                            comp, comp.minAppVersion, comp.maxAppVersion);

                    Map<String, String> extraInfo = ConcurrentMapBuilder.<String>of("maxAppVersion", comp.maxAppVersion).
                            put("minAppVersion", comp.minAppVersion).put("compVersion", comp.version).build();
                    VitaContext.getModuleProvider().getErrorTracker().report(comp.getCompId(),
                            47, "comp not meet app version when update", extraInfo);

                    VersionBlockHelper.get().blockComponent(comp.getCompId(), comp.version);
                    iterator.remove();
                }
            }
        }

        List<UpdateComp> ret = UpdateComp.fromLocalCompForSoDiff(updateComps);
        List<UpdateComp> fakeComps = FakeCompHelper.mergeFakeComps(ret);
        List<UpdateComp> results = new ArrayList<>();
        if (ret != null) results.addAll(ret);
        if (fakeComps != null) results.addAll(fakeComps);
        return results;
    }

    @Override
    public synchronized List<UpdateComp> getUpdateCompList() {
        // Same filtering as getPendingUpdates but over every record; here the collection returned
        // by loadLocalComps is filtered in place instead of being copied first.
        Collection<LocalComponentInfo> updateComps = loadLocalComps();
        Iterator<LocalComponentInfo> iterator = updateComps.iterator();
        while (iterator.hasNext()) {
            LocalComponentInfo comp = iterator.next();
            if (!comp.isHitAppVersion()) {
                Logger.w(TAG, "not meet app version, comp: %s, minAppVersion: %s, maxAppVersion: %s",
                        comp, comp.minAppVersion, comp.maxAppVersion);

                Map<String, String> extraInfo = ConcurrentMapBuilder.<String>of("maxAppVersion", comp.maxAppVersion).
                        put("minAppVersion", comp.minAppVersion).put("compVersion", comp.version).build();
                VitaContext.getModuleProvider().getErrorTracker().report(comp.getCompId(),
                        47, "comp not meet app version when update", extraInfo);

                VersionBlockHelper.get().blockComponent(comp.getCompId(), comp.version);
                iterator.remove();
            }
        }
        List<UpdateComp> ret = UpdateComp.fromLocalCompForSoDiff(updateComps);
        List<UpdateComp> fakeComps = FakeCompHelper.mergeFakeComps(ret);
        List<UpdateComp> results = new ArrayList<>();
        if (ret != null) results.addAll(ret);
        if (fakeComps != null) results.addAll(fakeComps);
        return results;
    }

    /**
     * 返回组件version
     */
    @Override
    @Deprecated
    public synchronized String getCompVersion(String componentKey) {
        // Falls back to DEFAULT_VERSION "0.0.0" when no record exists, so that value alone does
        // not show whether the component is installed.
        LocalComponentInfo info = getLocalCompInfo(componentKey);
        if (info != null) {
            return info.version;
        } else {
            return DEFAULT_VERSION;
        }
    }

    @Override
    public LocalComponentInfo getCompInfoByName(String compUniqueName) {
        // An empty or null name gives null without querying the repository.
        if (EmptyCheck.isEmpty(compUniqueName)) {
            return null;
        }
        return VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compUniqueName);
    }

    @Override
    public synchronized void cleanComps(Set<String> removeCompIds, CleanListener cleanListener, Pair<Long, Long> timeCostAndSize) {
        Logger.i(TAG, "removeCompIds:%s, hasRemoveCompIds:%s", removeCompIds, removedCompIds);
        // 部分组件已经删除，不再纳入清理范围
        for (String compId : removedCompIds) {
            if (removeCompIds.contains(compId)) {
                removeCompIds.remove(compId);
            }
        }
        removedCompIds.clear();

        if (removeCompIds.isEmpty()) {
            cleanListener.onFinish(timeCostAndSize);
        } else {
            pendingCompIds.addAll(removeCompIds);
            cleanListeners.add(cleanListener);

            if (timeCostAndSize != null) {
                // unboxLong treats null elements as a number instead of failing when the Long is
                // unboxed.
                pendingSize = new Pair<>(NullUnboxGuard.unboxLong(pendingSize.first) + NullUnboxGuard.unboxLong(timeCostAndSize.first), NullUnboxGuard.unboxLong(pendingSize.second) + NullUnboxGuard.unboxLong(timeCostAndSize.second));
            }
        }
    }

    /**
     * Synchronized on this, like cleanComps, so the two sides of a batch cannot interleave. A
     * pending id is crossed off, and when the last one goes, every waiting listener gets the
     * summed pendingSize and the batch state resets. An id that is not pending yet is remembered
     * so that a later cleanComps call can skip it.
     */
    private synchronized void updateRemovedCompId(String compId) {
        Logger.i(TAG, "updateHasRemoveCompId is %s", compId);
        if (pendingCompIds.contains(compId)) {
            pendingCompIds.remove(compId);
            if (pendingCompIds.isEmpty()) {
                Iterator iterator = SafeCollections.iterator(cleanListeners);
                while (iterator.hasNext()) {
                    ((CleanListener) iterator.next()).onFinish(pendingSize);
                }

                cleanListeners.clear();
                removedCompIds.clear();
                pendingSize = new Pair<>(0L, 0L);

                // 统计清理后的占用空间
                DiskSpaceMonitor.DiskSizeStats sizeStats = new DiskSpaceMonitor.DiskSizeStats();
                // Only feeds the log line below; computeStorageUsage can also delete directories
                // that match shouldIgnoreCompSubMd5.
                computeStorageUsage(sizeStats);
                List<LocalComponentInfo> localComps = getAllLocalCompInfo();
                Logger.i(TAG, "after clean: %d, components num is %d", sizeStats.incDirSize, SafeCollections.size(localComps));
            }
        } else {
            removedCompIds.add(compId);
        }
    }

    @Override
    public void flushCache() {
        // Deletes top-level folders of the component directory that no recorded old-layout
        // component uses. It leaves plain files, the trash folder, the lock file folder and any
        // folder modified in the last 24 hours. It runs on FsOperationExecutor under the GC write
        // lock, which is released on each early return after it is taken and at the end.
        FsOperationExecutor.get().submit(() -> {
            if (!VitaContext.getFileSystem().getGCLock().tryLockWriteTimeout("cleanRootDirsAsync", 1000)) {
                Logger.w(TAG, "can not lock gc in 1000ms");
                return;
            }

            List<LocalComponentInfo> localComps = getAllLocalCompInfo();
            if (localComps == null || localComps.isEmpty()) {
                Logger.i(TAG, "cleanDirChangeComp, localComponentInfos is null or empty");
                VitaContext.getFileSystem().getGCLock().unlockWrite("cleanRootDirsAsync");
                return;
            }

            Set<String> dirNames = new HashSet<>();
            Iterator iterator = SafeCollections.iterator(localComps);
            while (iterator.hasNext()) {
                LocalComponentInfo info = (LocalComponentInfo) iterator.next();
                // Records with no dirName or using the new layout do not protect any folder.
                if (info.dirName != null && !info.useNewDir) {
                    dirNames.add(info.dirName);
                }
            }

            File componentDir = VitaContext.getComponentDir();
            File[] folders = componentDir.listFiles();
            if (folders == null || folders.length == 0) {
                Logger.i(TAG, "cleanDirChangeComp, componentDir is empty");
                VitaContext.getFileSystem().getGCLock().unlockWrite("cleanRootDirsAsync");
                return;
            }
            long cleanedTotalSize = 0;
            for (File folder : folders) {
                if (folder == null || folder.isFile()
                        || TextUtils.equals(folder.getAbsolutePath(), getTrashDir().getAbsolutePath())
                        || TextUtils.equals(folder.getAbsolutePath(), VitaContext.getLockFileDir().getAbsolutePath())
                        || (System.currentTimeMillis() - folder.lastModified()) < 24 * 60 * 60 * 1000) {
                    continue;
                }
                String folderName = folder.getName();
                boolean needDirChangeClean = true;
                for (String dirName : dirNames) {
                    // A folder is kept when any recorded dirName starts with its name, so folder
                    // "abc" is kept for dirName "abc/sub" and also for "abcd".
                    if (dirName.startsWith(folderName)) {
                        needDirChangeClean = false;
                        break;
                    }
                }
                if (needDirChangeClean) {
                    DiskSpaceMonitor.DiskSizeStats sizeStats = new DiskSpaceMonitor.DiskSizeStats();
                    // Measured before deletion with a fresh stats object: file bytes plus the
                    // entry lengths of nested directories.
                    long folderSize = calcDirSize(folder, sizeStats) + sizeStats.incDirSize;
                    cleanedTotalSize += folderSize;
                    Logger.i(TAG, "delete folder is %s, folderSize is %d", folderName, folderSize);
                    StorageUtils.clearDir(folder, "com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager");
                    ApmTool.reportDeleteDir(folderName, folderSize, "deleteCompByDirChange");
                }
            }
            // Adds this run's bytes to a total stored across runs, so the reported value keeps
            // growing.
            long dirChangeTotalSize = mmkv.getLong("dir_change_cleaned_size", 0) + cleanedTotalSize;
            ApmTool.reportDeleteDir("dir_change_total", dirChangeTotalSize, "deleteCompByDirChange");
            mmkv.putLong("dir_change_cleaned_size", dirChangeTotalSize).commit();

            VitaContext.getFileSystem().getGCLock().unlockWrite("cleanRootDirsAsync");
        });
    }

    @Override
    public Pair<Boolean, String> verifyComp(String compId, LocalComponentInfo info) {
        // Gets the patched source directory for compId at info.version from the file-separate
        // patch. A missing patch or an empty directory gives false with a reason; otherwise the
        // result of verifyCompFile is returned.
        long timestamp = System.currentTimeMillis();
        String compSourceDir;
        IFileSeparatePatch fileSeparatePatch = VitaContext.getFileSeparatePatchManager().getPatch(compId);
        if (fileSeparatePatch == null) {
            Logger.e(TAG, "fileSeparatePatch is null, compKey is %s", compId);
            return new Pair<>(false, "fileSeparatePatch is null");
        }
        compSourceDir = fileSeparatePatch.getCompActualDir(compId, info.version);

        if (TextUtils.isEmpty(compSourceDir)) {
            Logger.e(TAG, "get actualDir before patch is empty, retryDownload, compId is %s", compId);
            return new Pair<>(false, "actualDir is invalid");
        }

        Pair<Boolean, String> validResult = verifyCompFile(compId, info, compSourceDir);
        Logger.d(TAG, "fileSeparatePatchPrepare time cost is %d", System.currentTimeMillis() - timestamp);
        return validResult;
    }

    @Override
    public Pair<Boolean, String> verifyCompFile(String compId, LocalComponentInfo info, String actualDir) {
        Set<String> files = null;
        try {
            files = readManifestFiles(info.dirName, compId, info.version);
        } catch (Exception e) {
            Logger.e(TAG, SafeFormatUtils.safeFormat("read readKeepFiles failed, %s", SafeCollections.stackTraceOf(e)), e);
            return new Pair<>(false, "read readKeepFiles failed");
        }

        // An empty manifest counts as a failure, so a component whose manifest was not found or
        // not matched is never reported as successful.
        if (files == null || files.isEmpty()) {
            Logger.e(TAG, "files is null or empty, compKey is %s", compId);
            return new Pair<>(false, "files is null or empty");
        }

        // The destination is the root for the component joined with its record's dirName.
        String compDir = VitaContext.getDirForComponent(compId) + File.separator + info.dirName;

        for (String file : files) {
            // Manifest and checker files, entries ending in "/" and entries containing "../" are
            // not copied.
            if (file.endsWith(MD5_CHECKER_SUFFIX)
                    || file.endsWith(MANIFEST_SUFFIX)
                    || file.endsWith("/") || file.contains("../")) {
                continue;
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(actualDir + File.separator + file);
                os = new FileOutputStream(compDir + File.separator + file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            } catch (IOException e) {
                Logger.e(TAG, SafeFormatUtils.safeFormat("copy file failed, %s", e.getMessage()), e);
                return new Pair<>(false, "copy file failed");
            } finally {
                PatchUtils.closeQuietly(is);
                PatchUtils.closeQuietly(os);
            }
        }
        return new Pair<>(true, "success");
    }

    /**
     * 删除组件中除manifest和md5checker之外的文件
     */
    @Override
    public void removeComp(String compId) {
        // Deletes this component's files that no other component lists, but keeps its .manifest
        // and .md5checker files. It uses the same marker bracket and lock as cleanCompKey, and
        // failures are only logged.
        LocalComponentInfo info = getLocalCompInfo(compId);
        if (info == null) {
            Logger.i(TAG, "localComponentInfo is null");
            return;
        }

        synchronized (lock) {
            try {
                File compDir = new File(VitaContext.getDirForComponent(compId), info.dirName);
                Set<String> allKeepFiles = collectKeepFiles(info.dirName, compId, info.version);
                createDirtyFile(info.dirName);

                for (String fileName : allKeepFiles) {
                    // Manifest and checker files stay on disk even though collectKeepFiles
                    // includes this component's manifest name.
                    if (fileName.endsWith(MANIFEST_SUFFIX) || fileName.endsWith(MD5_CHECKER_SUFFIX)) {
                        continue;
                    }

                    File file = new File(compDir, fileName);
                    if (file.isFile()) {
                        Logger.i(TAG, "start to delete file:%s", fileName);
                        SensitiveApiGuard.deleteFile(file);
                    }
                }
                Logger.d(TAG, "delete file finish, comp: %s", compId);
                deleteDirtyFile(info.dirName);
            } catch (Exception e) {
                Logger.e(TAG, SafeFormatUtils.safeFormat("read readKeepFiles failed, %s", SafeCollections.stackTraceOf(e)), e);
            }
        }
    }

    @Override
    public void markCompDeleted(String compId, String title) {
        // Clears the directory named title under the vita directory and keeps only the files
        // listed in the cached manifest for compId; if the manifest is missing or its list is
        // empty, nothing is touched.
        File file = new File(VitaContext.getVitaDir(), title);
        ComponentManifest manifest = VitaContext.getManifestCache().getManifest(compId);
        if (manifest == null || manifest.getFiles().isEmpty()) {
            Logger.w(TAG, "get manifest files empty");
            return;
        }
        VitaUtils.clearFilesOnKeep(file, new HashSet<>(manifest.getFiles()));
    }
}
