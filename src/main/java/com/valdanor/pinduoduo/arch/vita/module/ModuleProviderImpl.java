package com.valdanor.pinduoduo.arch.vita.module;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.UriInfoStore;
import com.valdanor.pinduoduo.arch.vita.VitaUriFileResolver;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanController;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.VitaClientImpl;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.CompV3FetcherImpl;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushPullVitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.RemoteComponentEventForwarder;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.VitaClientWrapper;
import com.valdanor.pinduoduo.arch.vita.compversion.VitaAccessRecorder;
import com.valdanor.pinduoduo.arch.vita.compversion.version.VitaVersionRecorder;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProviderImpl;
import com.valdanor.pinduoduo.arch.vita.fetch2.RemoteFetcher;
import com.valdanor.pinduoduo.arch.vita.forbid.ComponentForbidChecker;
import com.valdanor.pinduoduo.arch.vita.forbid.VitaForbidMode;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalCompInfoManagerImpl;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.ComponentDownloadPatcherImpl;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDebuggerImpl;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownloaderV2;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFetcherImpl;
import com.valdanor.pinduoduo.arch.vita.inner.VitaUpdaterImpl;
import com.valdanor.pinduoduo.arch.vita.inner.StatReporterImpl;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadReporter;
import com.valdanor.pinduoduo.arch.vita.manager.UpgradingCompPool;
import com.valdanor.pinduoduo.arch.vita.manager.UpgradingPool;
import com.valdanor.pinduoduo.arch.vita.manager.VitaUpdateManager;
import com.valdanor.pinduoduo.arch.vita.memory_cache.CacheController;
import com.valdanor.pinduoduo.arch.vita.memory_cache.CacheControllerImpl;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.uri.UriDebuggerImpl;
import com.valdanor.pinduoduo.arch.vita.uri.UriManagerImpl;
import com.valdanor.pinduoduo.arch.vita.uri.VitaUriLoaderImpl;
import com.valdanor.pinduoduo.arch.vita.version.VersionControlImpl;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionStore;

/**
 * Builds each collaborator lazily and caches it. Every getter uses double-checked locking on a
 * volatile field, so calls after the first build take no lock. Each getter locks a class literal,
 * and several call other getters while holding it. Those nested locks must never form a cycle, or
 * two threads building in opposite order could deadlock.
 */
public class ModuleProviderImpl implements ModuleProvider {
    public static final String TAG = "Vita.ModuleProviderImpl";

    private volatile UriInfoStore taskDispatcher;
    private volatile VitaUriLoader uriLoader;
    private volatile VitaUriFileResolver fileSystemHelper;
    private volatile VitaClient vitaClient;
    private volatile VitaDebuggerImpl vitaDebugger;
    private volatile LocalComponentRepo fileStorage;
    private volatile VitaDatabaseProvider database;
    private volatile VirtualVersionStore networkStatus;
    private volatile IForeground foreground;
    private volatile ConfigMatcher configWatcher;
    private volatile ComponentForbidChecker permissionChecker;
    private volatile LowPower lowPower;
    private volatile LowStorage lowStorage;
    private volatile ErrorTracker reportSink;
    private volatile CompPatrolTask moduleLoader;
    private volatile ComponentFileSystem fileOperator;
    private volatile CompMetaInfoUpdater patchManager;
    private volatile VitaAccessRecorder taskRecorder;
    private volatile VitaVersionRecorder recordStore;
    private volatile IVitaMMKV mmkv;
    private volatile VitaReadyCallback versionInstaller;
    private volatile VitaComponentCallback installManager;
    private volatile FirstHitListener resourceLoader;

    /**
     * Returns a process-wide singleton instead of a cached field, so this getter needs no lock.
     */
    @Override
    public IndexComponentManager getIndexComponentManager() {
        return AutoDownloadCompHelper.get();
    }

    @Override
    public UriInfoStore getTaskDispatcher() {
        if (taskDispatcher == null) {
            synchronized (UriManagerImpl.class) {
                if (taskDispatcher == null) {
                    // The database and the file storage are resolved first, each under its own
                    // lock, while this lock is held.
                    taskDispatcher = new UriManagerImpl(getDatabase(), getFileStorage());
                }
            }
        }
        return taskDispatcher;
    }

    @Override
    public VitaUriLoader getUriLoader() {
        if (uriLoader == null) {
            synchronized (VitaUriLoaderImpl.class) {
                if (uriLoader == null) {
                    // All five collaborators are resolved here, building any that are missing,
                    // while this lock is held. The loader therefore shares them with every other
                    // getter.
                    uriLoader = new VitaUriLoaderImpl(getTaskDispatcher(), getFileSystemHelper(),
                            getConfigWatcher(), getFileStorage(), getReportSink());
                }
            }
        }
        return uriLoader;
    }

    @Override
    public VitaUriFileResolver getFileSystemHelper() {
        if (fileSystemHelper == null) {
            synchronized (UriDebuggerImpl.class) {
                if (fileSystemHelper == null) {
                    fileSystemHelper = new UriDebuggerImpl(getVitaDebugger());
                }
            }
        }
        return fileSystemHelper;
    }

    @Override
    public VitaClient createVitaClient() {
        // Overrides the interface default, which makes a new client per call, so all callers share
        // one wrapped client.
        if (vitaClient == null) {
            synchronized (VitaClient.class) {
                if (vitaClient == null) {
                    // The wrapper combines the push-pull client with the plain implementation.
                    VitaClient client = new VitaClientWrapper(new PushPullVitaClient(), new VitaClientImpl());
                    // Registration sits inside the one-time build, so each listener is added
                    // exactly once per provider. Both objects receive update and download events
                    // from the same registry.
                    DownloadReporter downloadReporter = new DownloadReporter();
                    getDownloadRegistry().addUpdateListener(downloadReporter);
                    getDownloadRegistry().addDownloadListener(downloadReporter);

                    RemoteComponentEventForwarder cookie = new RemoteComponentEventForwarder();
                    getDownloadRegistry().addUpdateListener(cookie);
                    getDownloadRegistry().addDownloadListener(cookie);
                    this.vitaClient = client;
                }
            }
        }
        return vitaClient;
    }

    @Override
    public IVitaDebugger getVitaDebugger() {
        if (vitaDebugger == null) {
            synchronized (VitaDebuggerImpl.class) {
                if (vitaDebugger == null) {
                    this.vitaDebugger = new VitaDebuggerImpl();
                }
            }
        }
        return vitaDebugger;
    }

    @Override
    public LocalComponentRepo getFileStorage() {
        if (fileStorage == null) {
            synchronized (LocalComponentRepo.class) {
                if (fileStorage == null) {
                    this.fileStorage = new LocalCompInfoManagerImpl();
                }
            }
        }
        return fileStorage;
    }

    @Override
    public VitaDatabaseProvider getDatabase() {
        if (database == null) {
            synchronized (VitaDatabaseProvider.class) {
                if (database == null) {
                    this.database = new VitaDatabaseProviderImpl();
                }
            }
        }
        return database;
    }

    @Override
    public VirtualVersionStore getNetworkStatus() {
        if (networkStatus == null) {
            synchronized (VirtualVersionStore.class) {
                if (networkStatus == null) {
                    this.networkStatus = new VirtualVersionStore();
                }
            }
        }
        return networkStatus;
    }

    @Override
    public IForeground getForeground() {
        if (foreground == null) {
            synchronized (IForeground.class) {
                if (foreground == null) {
                    // If the vita provider returns null, the field stays null and the next call
                    // asks again. The same holds for the low-power and low-storage getters.
                    this.foreground = VitaContext.getVitaProvider().provideForeground();
                }
            }
        }
        return foreground;
    }

    @Override
    public ConfigMatcher getConfigWatcher() {
        if (configWatcher == null) {
            synchronized (ConfigMatcher.class) {
                if (configWatcher == null) {
                    // Built from the config center and the report sink. The report sink is created
                    // first if it does not exist yet.
                    this.configWatcher = new VersionControlImpl(VitaContext.getVitaProvider().provideConfigCenter(),
                            getReportSink());
                }
            }
        }
        return configWatcher;
    }

    @Override
    public ComponentForbidChecker getPermissionChecker() {
        if (permissionChecker == null) {
            synchronized (ComponentForbidChecker.class) {
                if (permissionChecker == null) {
                    this.permissionChecker = new VitaForbidMode();
                }
            }
        }
        return permissionChecker;
    }

    @Override
    public LowPower getLowPower() {
        if (lowPower == null) {
            synchronized (LowPower.class) {
                if (lowPower == null) {
                    this.lowPower = VitaContext.getVitaProvider().provideLowPower();
                }
            }
        }
        return lowPower;
    }

    @Override
    public LowStorage getLowStorage() {
        if (lowStorage == null) {
            synchronized (LowStorage.class) {
                if (lowStorage == null) {
                    this.lowStorage = VitaContext.getVitaProvider().provideLowStorage();
                }
            }
        }
        return lowStorage;
    }

    @Override
    public ErrorTracker getReportSink() {
        if (reportSink == null) {
            synchronized (ErrorTracker.class) {
                if (reportSink == null) {
                    this.reportSink = new StatReporterImpl();
                }
            }
        }
        return reportSink;
    }

    @Override
    public CompPatrolTask getModuleLoader() {
        if (moduleLoader == null) {
            synchronized (CompPatrolTask.class) {
                if (moduleLoader == null) {
                    // The patrolman gets the same file operator, file storage and foreground
                    // instances that other getters hand out.
                    CompPatrolman patrolman = new CompPatrolman(getFileOperator(), getFileStorage(), getForeground());
                    this.moduleLoader = new CompPatrolmanWrapper(patrolman);
                }
            }
        }
        return moduleLoader;
    }

    @Override
    public ComponentFileSystem getFileOperator() {
        if (fileOperator == null) {
            synchronized (ComponentFileSystem.class) {
                if (fileOperator == null) {
                    fileOperator = new ComponentFileSystem(getFileStorage(), VitaContext.getVitaFileManager(), VitaContext.getModuleProvider().getReportSink());
                }
            }
        }
        return fileOperator;
    }

    @Override
    public CompMetaInfoUpdater getPatchManager() {
        if (patchManager == null) {
            synchronized (CompMetaInfoUpdater.class) {
                if (patchManager == null) {
                    // Calls createVitaClient. If no client exists yet, building the patch manager
                    // therefore also registers the download listeners.
                    patchManager = new CompMetaInfoUpdater(getFileStorage(),
                            getNetworkStatus(),
                            VitaContext.getVitaFileManager(),
                            getForeground(),
                            VitaContext.getConfigCenter(),
                            createVitaClient());
                }
            }
        }
        return patchManager;
    }

    @Override
    public VitaAccessRecorder getTaskRecorder() {
        if (taskRecorder == null) {
            synchronized (VitaAccessRecorder.class) {
                if (taskRecorder == null) {
                    taskRecorder = new VitaAccessRecorder(getDatabase());
                }
            }
        }
        return taskRecorder;
    }

    @Override
    public VitaVersionRecorder getRecordStore() {
        if (recordStore == null) {
            synchronized (VitaVersionRecorder.class) {
                if (recordStore == null) {
                    recordStore = new VitaVersionRecorder(getDatabase(), getFileStorage());
                }
            }
        }
        return recordStore;
    }

    @Override
    public IVitaMMKV getMmkv() {
        if (mmkv == null) {
            synchronized (IVitaMMKV.class) {
                if (mmkv != null) {
                    return mmkv;
                }
                // The time taken to obtain the MMKV store is logged in milliseconds.
                // elapsedRealtime keeps counting through deep sleep.
                long now = SystemClock.elapsedRealtime();
                mmkv = VitaContext.getVitaProvider().provideMmkv("Vita",
                        true, null);
                long costMmkv = SystemClock.elapsedRealtime() - now;
                Logger.info(TAG, "[acquire MMKV] cost: %d", costMmkv);
            }
        }
        return mmkv;
    }

    @Override
    public VitaReadyCallback getVersionInstaller() {
        if (versionInstaller == null) {
            synchronized (VitaUpdaterImpl.class) {
                if (versionInstaller == null) {
                    // Shares its file manager, virtual version store, foreground, index manager,
                    // low-power source and config center with the fetcher built below.
                    versionInstaller = new VitaUpdaterImpl(VitaContext.getVitaFileManager(),
                            getNetworkStatus(), getForeground(), getIndexComponentManager(),
                            getLowPower(), VitaContext.getConfigCenter());
                }
            }
        }
        return versionInstaller;
    }

    @Override
    public VitaComponentCallback getInstallManager() {
        if (installManager == null) {
            synchronized (VitaFetcherImpl.class) {
                if (installManager == null) {
                    // Also resolves the resource loader and the debugger, each under its own lock,
                    // while this lock is held.
                    installManager = new VitaFetcherImpl(VitaContext.getVitaFileManager(),
                            getNetworkStatus(), getForeground(), getIndexComponentManager(),
                            getLowPower(), VitaContext.getConfigCenter(), getFileStorage(),
                            getResourceLoader(), getVitaDebugger(), VitaContext.getFileSeparatePatchManager());
                }
            }
        }
        return installManager;
    }

    @Override
    public FirstHitListener getResourceLoader() {
        if (resourceLoader == null) {
            synchronized (FirstHitManagerImpl.class) {
                if (resourceLoader == null) {
                    resourceLoader = new FirstHitManagerImpl(VitaContext.getVitaFileManager());
                }
            }
        }
        return resourceLoader;
    }

    @Override
    public CleanController getCleaner() {
        // Process singletons are returned here, so every provider hands out the same cleaner and
        // memory cache.
        return DefaultCacheCleaner.getInstance();
    }

    @Override
    public CacheController getMemoryCache() {
        return CacheControllerImpl.getInstance();
    }

    private volatile UpgradingPool downloadPlanner;

    @Override
    public UpgradingPool getDownloadPlanner() {
        if (downloadPlanner == null) {
            synchronized (UpgradingPool.class) {
                if (downloadPlanner == null) {
                    downloadPlanner = new UpgradingCompPool();
                }
            }
        }
        return downloadPlanner;
    }

    private volatile RemoteFetcher cipherClient;

    @Override
    public RemoteFetcher getCipherClient() {
        if (cipherClient == null) {
            synchronized (CompV3FetcherImpl.class) {
                if (cipherClient == null) {
                    // Combines the vita cipher with the local component store and the virtual
                    // version store.
                    this.cipherClient = new CompV3FetcherImpl(VitaContext.getVitaCipher(), getFileStorage(), getNetworkStatus());
                }
            }
        }
        return cipherClient;
    }

    private volatile VitaUpdateManager downloadRegistry;

    @Override
    public VitaUpdateManager getDownloadRegistry() {
        if (downloadRegistry == null) {
            synchronized (ComponentDownloadPatcherImpl.class) {
                if (downloadRegistry == null) {
                    // The implementation is chosen once, on first access. A later change to the
                    // gray value does not switch it for this provider. A null config center or a
                    // false gray value selects VitaDownloaderV2.
                    IConfigCenter configCenter = VitaContext.getVitaProvider().provideConfigCenter();
                    if (configCenter != null && configCenter.getConsistentGrayValue("ab_vita_enable_download_refactor_72400", false)) {
                        this.downloadRegistry = new ComponentDownloadPatcherImpl();
                    } else {
                        this.downloadRegistry = VitaDownloaderV2.get();
                    }
                }
            }
        }
        return downloadRegistry;
    }
}
