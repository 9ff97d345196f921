/*
 * Declares the getters through which Vita code reaches its subsystems: update and download
 * management, remote fetching, URI lookup, loading and file resolving, local component storage,
 * the database, virtual versions, config matching, forbid checks, power and storage state, error
 * tracking, patrol and meta info tasks, access and version recorders, the key-value store,
 * readiness, component and first-hit callbacks, cleaning and the memory cache. Only
 * createVitaClient has a body here. An implementation decides whether each getter returns a shared
 * or a fresh object.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.UriInfoStore;
import com.valdanor.pinduoduo.arch.vita.VitaUriFileResolver;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanController;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.VitaClientImpl;
import com.valdanor.pinduoduo.arch.vita.compversion.VitaAccessRecorder;
import com.valdanor.pinduoduo.arch.vita.compversion.version.VitaVersionRecorder;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.fetch2.RemoteFetcher;
import com.valdanor.pinduoduo.arch.vita.forbid.ComponentForbidChecker;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.manager.UpgradingPool;
import com.valdanor.pinduoduo.arch.vita.manager.VitaUpdateManager;
import com.valdanor.pinduoduo.arch.vita.memory_cache.CacheController;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;

public interface ModuleProvider {

    UpgradingPool getUpgradingPool();

    RemoteFetcher getRemoteFetcher();

    VitaUpdateManager getUpdateManager();

    IndexComponentManager getIndexComponentManager();

    UriInfoStore getUriInfoStore();

    VitaUriLoader getUriLoader();

    VitaUriFileResolver getUriFileResolver();

    /**
     * The default body builds a fresh VitaClientImpl on every call, so a provider that keeps this
     * default hands out no shared client. ModuleProviderImpl overrides it to build one wrapped
     * client once and reuse it.
     */
    default VitaClient createVitaClient() {
        return new VitaClientImpl();
    }

    IVitaDebugger getVitaDebugger();

    LocalComponentRepo getLocalComponentRepo();

    VitaDatabaseProvider getDatabase();

    VirtualVersionStore getVirtualVersionStore();

    IForeground getForeground();

    ConfigMatcher getConfigMatcher();

    ComponentForbidChecker getForbidChecker();

    LowPower getLowPower();

    LowStorage getLowStorage();

    ErrorTracker getErrorTracker();

    CompPatrolTask getPatrolTask();

    ComponentFileSystem getComponentFileSystem();

    CompMetaInfoUpdater getMetaInfoUpdater();

    VitaAccessRecorder getAccessRecorder();

    VitaVersionRecorder getVersionRecorder();

    IVitaMMKV getMmkv();

    VitaReadyCallback getReadyCallback();

    VitaComponentCallback getComponentCallback();

    FirstHitListener getFirstHitListener();

    CleanController getCleaner();

    CacheController getMemoryCache();
}
