/*
 * Returns the parsed manifest for a component's currently installed version and memoizes it by
 * unique name, version and flatSo, so an installed version change leads to a fresh read. On a
 * miss, or when the AB flag disables caching, it reads <uniqueName>.manifest from the module
 * directory through ManifestReader and stores the result.
 */
package com.valdanor.pinduoduo.arch.vita.fs.manifest;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.component.CompKey;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// 清单缓存，用于获取对应组件对应版本的清单
public class ManifestCache {
    /**
     * Accessed without synchronization, and entries are never removed by this class.
     */
    private final Map<CompKey, ComponentManifest> cache = new HashMap<>();

    /**
     * Read once when the instance is created; when true, every call rereads the file but still
     * writes the result into the cache.
     */
    private final boolean cacheDisabled = AbTestManager.getBoolean("vita_close_use_cache_manifest_7160", false);

    public ComponentManifest getManifest(String compId) {
        LocalComponentInfo localComponentInfo = VitaContext.getVitaFileManager().getLocalCompInfo(compId);
        // Without an installed record, null is returned and nothing is cached.
        if (localComponentInfo == null) {
            return null;
        }
        CompKey ck = new CompKey(localComponentInfo.uniqueName, localComponentInfo.version, localComponentInfo.flatSo);
        ComponentManifest manifest = SafeCollections.get(cache, ck);
        if (cacheDisabled || manifest == null) {
            try {
                File compRootDir = VitaContext.getDirForComponent(compId);
                File moduleDir = new File(compRootDir, localComponentInfo.dirName);
                String manifestFileName = localComponentInfo.uniqueName + ".manifest";
                Set<String> keep = ManifestReader.readKeep(new File(moduleDir, manifestFileName), localComponentInfo.uniqueName, localComponentInfo.version);
                manifest = new ComponentManifest(localComponentInfo.uniqueName, localComponentInfo.version, keep);
                cache.put(ck, manifest);
            } catch (Exception e) {
                VitaContext.getErrorReporter().onCaughtThrowable("readManifest", compId, e);
            }
        }
        return manifest;
    }
}
