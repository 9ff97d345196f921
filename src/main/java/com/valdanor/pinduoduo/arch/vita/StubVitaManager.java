/*
 * Provides a VitaManager whose operations do nothing. Fetches, listener registration and blacklist
 * changes are dropped, and queries return empty collections, fixed failure values or null. No
 * state is kept, so nothing passed in through one call is visible to another.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.callback.IFileCopier;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.model.ComponentData;
import com.valdanor.pinduoduo.arch.vita.model.FakeComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubVitaManager extends VitaManager {

    /**
     * Only forwards the provider to VitaManager.
     */
    public StubVitaManager(IVitaProvider provider) {
        super(provider);
    }

    @Override
    public void init() {
    }

    @Override
    public String[] getComponentFiles(String name) throws IOException {
        return new String[0];
    }

    @Override
    public void addOnCompUpdateListener(OnCompUpdateListener listener){

    }

    @Override
    public void removeOnCompUpdateListener(OnCompUpdateListener listener){

    }

    @Override
    public void fetchLatestComps(List<String> compNameList) {
    }

    @Override
    public void fetchLatestComps(List<String> compNameList, IFetcherListener fetcherListener) {
    }

    @Override
    public void fetchLatestComps(List<String> compNameList, IFetcherListener fetcherListener, boolean isImmediate) {
    }

    @Override
    public void fetchLatestComps(List<String> compNameList, String bizTypeName,
                                 IFetcherListener fetcherListener, boolean isImmediate,
                                 boolean backgroundDownloadAllowed) {
    }

    @Override
    public void fetchLatestComps(List<String> compNameList, String bizTypeName,
                                 IFetcherListener fetcherListener, boolean isImmediate) {
    }

    @Override
    public VitaComp loadCompSync(String name){
        return null;
    }

    @Override
    public void checkUpdateAtDelay() {
        // nothing
    }

    @Override
    public void checkUpdateAtDelay(long delay) {
        // nothing
    }

    @Override
    public List<IVitaComponent> getBackupCompList() {
        return null;
    }

    @Override
    public List<String> getCompIdBySourcePath(String relativePath) {
        return null;
    }

    @Override
    public ComponentData getBackupCompInfo(String compName) {
        return null;
    }

    @Override
    public String getComponentDir(String compName) {
        return null;
    }

    @Override
    public UpdateStatus getCompUpdatingStatus() {
        return new UpdateStatus();
    }

    @Override
    public String loadResourcePath(String compId, String relativePath) {
        return null;
    }

    @Override
    public String loadResourcePath(IVitaComponent component, String relativePath) {
        return null;
    }

    @Override
    public boolean decompressCompOnDemand(String compId, String perceiveType) {
        return false;
    }

    @Override
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        return new ArrayList<>();
    }

    @Override
    public void initFakeComps(List<FakeComponentInfo> componentInfoList) {
        // do nothing
    }

    @Override
    public int moveComp(String compId, String compVersion, String targetDir, IFileCopier customCopier) {
        return -1;
    }

    @Override
    public void compFirstHitProcess(String compId, String dirName, String relativePath) {
        // do nothing
    }

    @Override
    public Set<String> getBlacklistComps() {
        return new HashSet<>();
    }

    @Override
    public void addBlacklistComps(String... compIds) {
        // do nothing
    }

    @Override
    public void removeBlacklistComps(String... compIds) {
        // do nothing
    }

    @Override
    public VitaFetchBuilder fetchBuilder() {
        return new VitaFetchBuilder();
    }

    @Override
    public void addOnVitaInitListener(VitaManager.OnVitaInitListener listener, boolean onMain) {
        // do nothing
    }

    @Override
    public void addOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {
        // do nothing
    }

    @Override
    public void removeOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {
        // do nothing
    }

    @Override
    public VitaUriLoader.Builder uriLoadBuilder() {
        return new VitaUriLoader.Builder() {
            @Override
            public VitaUriFile load(String fileUri) {
                return null;
            }

            @Override
            public Map<String, VitaUriFile> load(List<String> fileUris) {
                return new HashMap<>();
            }

            @Override
            public void load(List<String> fileUris, VitaUriLoader.Listener listener) {

            }

            @Override
            public VitaUriLoader.Builder defaultDirectory(String dir) {
                return this;
            }

            @Override
            public VitaUriLoader.Builder immediately(boolean immediately) {
                return this;
            }
        };
    }
}
