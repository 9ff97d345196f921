/*
 * Component repository that holds nothing: every query answers with an empty collection, a
 * negative flag, zero, an empty string or null, and every write or cleanup method does nothing.
 * Because nothing is stored, results never change between calls.
 */
package com.valdanor.pinduoduo.arch.vita.stub;

import android.util.Pair;

import com.valdanor.pinduoduo.arch.vita.CleanListener;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StubComponentStore implements LocalCompRepository {
    @Override
    public File getTrashDir() {
        // A relative path, resolved against the process working directory by anything that opens
        // it.
        return new File(".");
    }

    @Override
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        return new ArrayList<>();
    }

    @Override
    public List<UpdateComp> getPendingUpdates(String compName) {
        return new ArrayList<>();
    }

    @Override
    public HashMap<String, Float> computeStorageUsage(DiskSpaceMonitor.DiskSizeStats sizeStats) {
        return new HashMap<>();
    }

    @Override
    public IVitaMMKV getMmkv() {
        // A new store is made on each call, each with its own editor, so edits made through one
        // result are not shared with the next.
        return new StubKeyValueStore();
    }

    @Override
    public Pair<Boolean, String> verifyCompFile(String compName, LocalComponentInfo localComponentInfo, String fulPath) {
        // Verification always reports failure, with an empty message as the second element.
        return new Pair<>(false, "");
    }

    @Override
    public Set<String> getCompFileSet(String fullPath) {
        return new HashSet<>();
    }

    @Override
    public File getCompFile(String compName, String version) {
        return new File("");
    }

    @Override
    public Set<String> readManifestFiles(String fullPath, String binFileName, String suffix) throws IOException, ManifestReader.ManifestParseException {
        return new HashSet<>();
    }

    @Override
    public Pair<Boolean, String> verifyComp(String name, LocalComponentInfo localVersion) {
        return new Pair<>(false, "");
    }

    @Override
    public long getCompFileSize(String compName, String version) {
        return 0;
    }

    @Override
    public String resolveCompPath(String compName) {
        // Unlike the collection-returning methods, this and getCompInfoByName, getCompVersion,
        // getUpdateCompList and getLocalCompInfo return null, so callers need their own null
        // checks.
        return null;
    }

    @Override
    public void cleanUpInvalid() {

    }

    @Override
    public void saveCompInfo(final String compName, final String fileVersion, final String srcPath, final boolean needCheckSign, final String algorithm) {

    }

    @Override
    public void cleanComps(final Set<String> allComps, final CleanListener cleanListener, final Pair<Long, Long> waitingTime) {

    }

    @Override
    public LocalComponentInfo getCompInfoByName(String nameTitan) {
        return null;
    }

    @Override
    public String getResourcePath(String compName, String srcVersion) {
        return "";
    }

    @Override
    public String getCompVersion(String compName) {
        return null;
    }

    @Override
    public void markCompDeleted(String compName, String version) {

    }

    @Override
    public void removeComp(String compName) {

    }

    @Override
    public void deleteCompDir(String compName) {

    }

    @Override
    public List<UpdateComp> getUpdateCompList() {
        // Returns null, whereas getPendingUpdates returns an empty list.
        return null;
    }

    @Override
    public boolean isCompAvailable(IVitaComponent backupComp) {
        // This and isCompVersionMatched answer false for every input.
        return false;
    }

    @Override
    public LocalComponentInfo getLocalCompInfo(String componentName) {
        return null;
    }

    @Override
    public void reloadLocalComps() {

    }

    @Override
    public boolean isCompVersionMatched(final String compName, final String version) {
        return false;
    }

    @Override
    public void flushCache() {

    }
}
