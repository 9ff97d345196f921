/*
 * Manages the on-disk component area by handing out one ComponentManager per component id and by
 * running a garbage-collection pass over the vita directory. The constructor loads a list of
 * component ids from the config center once, and getComponentManager tells each new manager
 * whether its id is on that list. gc first takes the shared gc write lock, waiting at most one
 * second. For each local component on the new directory layout, it then clears every version entry
 * that is neither the installed nor the upgrading version, and trims the current version directory
 * down to its manifest. Last, it clears every top-level directory whose name is not in the keep
 * set built during the first pass, and reports each path it handles under the event
 * deletableManualComponents.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VitaFileLock;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ComponentManifest;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.GcBlackList;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.util.EmptyCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentFileSystem {

    private static final String TAG = "Vita.ComponentFileSystem";

    /**
     * Passed unchanged into every ComponentManager this class creates.
     */
    private final LocalCompRepository context;

    private final LocalComponentRepo componentStorage;

    private final Map<String, ComponentManager> managers = new ConcurrentHashMap<>();

    private static final String MANIFEST_SUFFIX = ".manifest";

    private final ErrorTracker moduleContext;

    /**
     * Filled only once, in the constructor, and only read afterwards. Membership becomes the
     * boolean flag handed to each new manager.
     */
    private final List<String> whiteList = new ArrayList<>();

    /**
     * One file-backed lock at gc.vlock in the lock directory. getGCLock exposes it so that other
     * code can take the same lock that gc writes under.
     */
    private final VitaFileLock gcLock = VitaFileLock.getInstance(
            new File(VitaContext.getLockFileDir(), "gc.vlock"));

    public ComponentFileSystem(LocalComponentRepo componentStorage, LocalCompRepository context,
                               ErrorTracker moduleContext) {
        this.context = context;
        this.componentStorage = componentStorage;
        this.moduleContext = moduleContext;
        loadWhiteList();
    }

    private void loadWhiteList() {
        // The config value is parsed as a JSON list of strings, with an empty string as the
        // default. When the parsed list is empty, the white list stays empty and every manager
        // gets false.
        List<String> whiteLists = JSONFormatUtils.fromJson2List(
                VitaContext.getConfigCenter().getConfiguration("component.vita_comp_file_check_white_list", ""),
                String.class
        );
        if (!EmptyCheck.isEmpty(whiteLists)) {
            whiteList.addAll(whiteLists);
        }
    }

    /**
     * Returns the single cached manager for compId, creating it on first use. The first lookup
     * takes no lock. On a miss, the code locks on the interned id, so only callers with an equal
     * id wait on each other, and it looks up again before creating, so two racing callers never
     * build two managers for one id.
     */
    public ComponentManager getComponentManager(String compId) {
        ComponentManager manager = SafeCollections.get(managers, compId);
        if (manager != null) {
            return manager;
        } else {
            synchronized (compId.intern()) {
                manager = SafeCollections.get(managers, compId);
                if (manager == null) {
                    manager = new ComponentManager(this, componentStorage, context, compId,
                            whiteList.contains(compId), moduleContext);
                    SafeCollections.put(managers, compId, manager);
                }
            }
        }
        return manager;
    }

    public void gc() {
        Logger2.info(TAG, "begin gc in .vita");
        // If another holder keeps the lock for more than 1000 ms, this pass is skipped entirely
        // and nothing is deleted.
        if (!getGCLock().tryLockWriteTimeout("componentFileSystem#gc", 1000L)) {
            Logger2.warn(TAG, "can not get gc lock in 1000ms");
            return;
        }
        // There is no finally block, so each normal return unlocks by itself, and this catch
        // unlocks before rethrowing a RuntimeException.
        try {
        Collection<LocalComponentInfo> localComponentInfoList = VitaContext.getModuleProvider().getLocalComponentRepo().getAllLocalComps();
        if (localComponentInfoList.isEmpty()) {
            Logger2.info(TAG, "componentFileSystem gc, localComponentInfoList is empty");
            getGCLock().unlockWrite("componentFileSystem#gc");
            return;
        }
        Logger2.info(TAG, "localComponentInfoList size is %s", localComponentInfoList.size());

        // Holds the uniqueName of each component whose directory must survive the top-level pass
        // below. A name is added only when the component uses the new layout and both its
        // uniqueName and dirName are non-null.
        Set<String> dirInLocalCompInfo = new HashSet<>();
        // 删除组件的废弃版本
        for (LocalComponentInfo localComponentInfo : localComponentInfoList) {
            // Components on the old layout are skipped here, so their names never enter the keep
            // set either.
            if (!localComponentInfo.useNewDir) {
                continue;
            }
            if (localComponentInfo.uniqueName != null && localComponentInfo.dirName != null) {
                dirInLocalCompInfo.add(localComponentInfo.uniqueName);
                Logger2.info(TAG, "dirInLocalCompInfo useNewDir, dir is %s", localComponentInfo.dirName);
            }
            // The children of vitaDir/uniqueName are treated as version entries named by version
            // string.
            File componentDir = new File(VitaContext.getVitaDir(), localComponentInfo.uniqueName);
            File[] children = componentDir.listFiles();
            if (children == null || children.length == 0) {
                Logger2.warn(TAG, "version dirs is empty, compId: %s", localComponentInfo.uniqueName);
                continue;
            }
            for (File child : children) {
                // A plain file goes to StorageUtils.checkDir and is reported. It then still faces
                // the version check below, like any directory.
                if (child.isFile()) {
                    StorageUtils.checkDir(child, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                    reportDeletedFile(child.getAbsolutePath());
                    Logger2.info(TAG, "delete useless file %s", child.getAbsolutePath());
                }
                // Only an entry named after the installed or the upgrading version survives.
                // Example: with 1.2 installed, 1.3 upgrading and children 1.1, 1.2 and 1.3, only
                // 1.1 is cleared.
                if (!isFileKept(localComponentInfo.getCompId(), child.getName())) {
                    StorageUtils.clearDir(child, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                    reportDeletedFile(child.getAbsolutePath());
                    Logger2.info(TAG, "delete useless dir %s, compId is %s", child.getAbsolutePath(), localComponentInfo.getCompId());
                }
            }

            // 清理组件版本中废弃的文件
            if (GcBlackList.isBlacklisted(localComponentInfo.uniqueName)) {
                Logger2.info(TAG, "ignore gc comp, compId: %s", localComponentInfo.uniqueName);
                continue;
            }
            ComponentManifest manifest = VitaContext.getManifestCache().getManifest(localComponentInfo.uniqueName);
            // Without a manifest, or with an empty file list, the version directory is left as it
            // is, so nothing is trimmed on missing data.
            if (manifest == null || manifest.getFiles().isEmpty()) {
                Logger2.warn(TAG, "get manifest files empty");
                continue;
            }
            File versionDir = new File(VitaContext.getVitaDir(), localComponentInfo.dirName);
            // Everything in vitaDir/dirName that is not listed in the manifest is cleared.
            VitaUtils.clearFilesOnKeep(versionDir, new HashSet<>(manifest.getFiles()));
        }
        // 删除废弃的组件
        File vitaDir = VitaContext.getVitaDir();
        File[] fileArrs = vitaDir.listFiles();
        if (fileArrs == null || fileArrs.length == 0) {
            Logger2.info(TAG, "componentFileSystem gc, .vita dir list files is empty");
            getGCLock().unlockWrite("componentFileSystem#gc");
            return;
        }
        // Directories are checked against the keep set by a linear scan with null-tolerant
        // equality. Plain files at the top level always go to checkDir and are reported.
        for (File f : fileArrs) {
            if (!f.isFile()) {
                String dirName = f.getName();
                boolean needDel = true;
                for (String s : dirInLocalCompInfo) {
                    if (SafeCollections.equalsSafely(s, dirName)) {
                        needDel = false;
                        break;
                    }
                }
                if (needDel) {
                    StorageUtils.clearDir(f, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
                    reportDeletedFile(f.getAbsolutePath());
                    Logger2.info(TAG, "delete dir in .vita, dir is %s", f.getAbsolutePath());
                }
                continue;
            }
            StorageUtils.checkDir(f, "com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem");
            reportDeletedFile(f.getAbsolutePath());
            Logger2.info(TAG, "delete file in .vita, file is %s", f.getAbsolutePath());
        }
        Logger2.info(TAG, "end gc in .vita");
        getGCLock().unlockWrite("componentFileSystem#gc");
        } catch (RuntimeException e) {
            getGCLock().unlockWrite("componentFileSystem#gc");
            throw e;
        }
    }

    /**
     * Sends one report per handled path, with the path under the extra key deletedFile.
     */
    private void reportDeletedFile(String fileName) {
        Map<String, String> additionalExtra = ConcurrentMapBuilder.<String>of("deletedFile", fileName).build();

        VitaContext.getVitaReporter().onReport(
                "deletableManualComponents",
                null,
                additionalExtra,
                null,
                null);
    }

    /**
     * Looks up by compId rather than uniqueName. An installed version that is empty never matches,
     * while the upgrading version matches whenever it equals the name.
     */
    private boolean isFileKept(String compId, String fileName) {
        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        if (localComponentInfo != null) {
            if (!TextUtils.isEmpty(localComponentInfo.version)
                    && SafeCollections.equalsSafely(localComponentInfo.version, fileName)) {
                return true;
            }
        }
        LocalComponentInfo upgrading = VitaContext.getModuleProvider().getUpgradingPool().getUpgradingComp(compId);
        return upgrading != null && SafeCollections.equalsSafely(upgrading.version, fileName);
    }

    public VitaFileLock getGCLock() {
        return gcLock;
    }

}
