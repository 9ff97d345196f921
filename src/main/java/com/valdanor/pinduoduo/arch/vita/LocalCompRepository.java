/*
 * Declares the operations on locally installed components: storage usage statistics, file lookup
 * and size, cleanup and deletion, manifest reading, verification, saving and reloading component
 * info, and update queries. Implementations decide how all of this is stored; the interface holds
 * no state apart from its version constant.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.util.Pair;

import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface LocalCompRepository {

    /**
     * Interface fields are implicitly public, static and final, so this is a shared constant.
     */
    String DEFAULT_VERSION = "0.0.0";

    HashMap<String, Float> computeStorageUsage(DiskSpaceMonitor.DiskSizeStats stats);
    IVitaMMKV getMmkv();
    File getCompFile(String dir, String relative);
    List<UpdateComp> getUpdateCompList();
    /**
     * Takes the set of components to remove and a listener for the outcome.
     */
    void cleanComps(Set<String> deleteCompSet, CleanListener callback, Pair<Long, Long> pair);
    void removeComp(String compName);
    void deleteCompDir(String dir);

    void cleanUpInvalid();
    List<LocalComponentInfo> getAllLocalCompInfo();
    boolean isCompVersionMatched(String compNameWithVersion, String version);
    File getTrashDir();
    void markCompDeleted(String compDir, String compId);

    long getCompFileSize(String dir, String relative);
    Set<String> getCompFileSet(String compName);
    /**
     * Callers must handle both I/O errors and manifest parse errors.
     */
    Set<String> readManifestFiles(String dir, String compName, String version)
        throws IOException, ManifestReader.ManifestParseException;
    Pair<Boolean, String> verifyCompFile(String compName, LocalComponentInfo info, String relativePath);
    void reloadLocalComps();
    String resolveCompPath(String dir);
    Pair<Boolean, String> verifyComp(String compNameWithVersion, LocalComponentInfo info);
    void saveCompInfo(String compName, String version, String dir, boolean doMove, String originDir);
    LocalComponentInfo getLocalCompInfo(String compNameWithVersion);
    void flushCache();

    boolean isCompAvailable(IVitaComponent vitaComponent);
    String getResourcePath(String comp, String resourcePath);
    LocalComponentInfo getCompInfoByName(String name);
    String getCompVersion(String version);


    List<UpdateComp> getPendingUpdates(String compIdFilter);
}
