/*
 * Supplies the Vita subsystems, creating each one on its first request and caching it in a
 * volatile field through double-checked locking. Each field is guarded by its own class-object
 * lock. Getters build their dependencies by calling other getters, so consumers built here mostly
 * share one database, local component repo, virtual version store, error tracker and foreground.
 * Building one object can therefore take several locks nested inside each other. Some parts come
 * from the VitaContext provider. The index manager, cleaner and memory cache are fetched from
 * outside singletons on every call and are never cached here.
 */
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

public class ModuleProviderImpl implements ModuleProvider {
    public static final String TAG = "Vita.ModuleProviderImpl";

    /**
     * Each field is written once, inside its getter's synchronized block. Volatile lets the
     * unlocked first null check see a fully built object without taking the lock on every call.
     */
    private volatile UriInfoStore uriInfoStore;
    private volatile VitaUriLoader uriLoader;
    private volatile VitaUriFileResolver uriFileResolver;
    private volatile VitaClient vitaClient;
    private volatile VitaDebuggerImpl vitaDebugger;
    private volatile LocalComponentRepo localComponentRepo;
    private volatile VitaDatabaseProvider database;
    private volatile VirtualVersionStore virtualVersionStore;
    private volatile IForeground foreground;
    private volatile ConfigMatcher configMatcher;
    private volatile ComponentForbidChecker forbidChecker;
    private volatile LowPower lowPower;
    private volatile LowStorage lowStorage;
    private volatile ErrorTracker errorTracker;
    private volatile CompPatrolTask patrolTask;
    private volatile ComponentFileSystem componentFileSystem;
    private volatile CompMetaInfoUpdater metaInfoUpdater;
    private volatile VitaAccessRecorder accessRecorder;
    private volatile VitaVersionRecorder versionRecorder;
    private volatile IVitaMMKV mmkv;
    private volatile VitaReadyCallback readyCallback;
    private volatile VitaComponentCallback componentCallback;
    private volatile FirstHitListener firstHitListener;

    @Override
    public IndexComponentManager getIndexComponentManager() {
        // Not cached here: each call asks AutoDownloadCompHelper.get() for the instance.
        return AutoDownloadCompHelper.get();
    }

    @Override
    public UriInfoStore getUriInfoStore() {
        if (uriInfoStore == null) {
            // Locks on a class object rather than on this provider. The lock is therefore shared
            // with any other provider instance or code that synchronizes on the same class.
            synchronized (UriManagerImpl.class) {
                if (uriInfoStore == null) {
                    // The database and the local component repo are resolved first, each under its own
                    // lock, while this lock is held.
                    uriInfoStore = new UriManagerImpl(getDatabase(), getLocalComponentRepo());
                }
            }
        }
        return uriInfoStore;
    }

    @Override
    public VitaUriLoader getUriLoader() {
        if (uriLoader == null) {
            synchronized (VitaUriLoaderImpl.class) {
                if (uriLoader == null) {
                    // Resolves five dependencies through their getters while holding this lock,
                    // creating any that do not exist yet under their own locks.
                    uriLoader = new VitaUriLoaderImpl(getUriInfoStore(), getUriFileResolver(),
                            getConfigMatcher(), getLocalComponentRepo(), getErrorTracker());
                }
            }
        }
        return uriLoader;
    }

    @Override
    public VitaUriFileResolver getUriFileResolver() {
        if (uriFileResolver == null) {
            // The resolver is a UriDebuggerImpl that wraps the shared debugger, hence the lock on
            // that class rather than on the resolver type.
            synchronized (UriDebuggerImpl.class) {
                if (uriFileResolver == null) {
                    uriFileResolver = new UriDebuggerImpl(getVitaDebugger());
                }
            }
        }
        return uriFileResolver;
    }

    @Override
    public VitaClient createVitaClient() {
        // Despite the name, this returns one cached client. Only the first call builds it, and
        // every later call returns the same object.
        if (vitaClient == null) {
            synchronized (VitaClient.class) {
                if (vitaClient == null) {
                    VitaClient client = new VitaClientWrapper(new PushPullVitaClient(), new VitaClientImpl());
                    DownloadReporter downloadReporter = new DownloadReporter();
                    // A DownloadReporter and a RemoteComponentEventForwarder are each added as
                    // both update and download listener on the update manager, which
                    // getUpdateManager builds first if needed. This runs only in the call that
                    // builds the client, so each listener is added once per provider.
                    getUpdateManager().addUpdateListener(downloadReporter);
                    getUpdateManager().addDownloadListener(downloadReporter);

                    RemoteComponentEventForwarder cookie = new RemoteComponentEventForwarder();
                    getUpdateManager().addUpdateListener(cookie);
                    getUpdateManager().addDownloadListener(cookie);
                    // The client is published only after both listeners are registered, so no
                    // thread can get it through the unlocked check before they are in place.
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
    public LocalComponentRepo getLocalComponentRepo() {
        if (localComponentRepo == null) {
            synchronized (LocalComponentRepo.class) {
                if (localComponentRepo == null) {
                    // One repo is shared by the URI store, URI loader, file system, patrol task,
                    // meta info updater, version recorder, remote fetcher and component callback.
                    this.localComponentRepo = new LocalCompInfoManagerImpl();
                }
            }
        }
        return localComponentRepo;
    }

    @Override
    public VitaDatabaseProvider getDatabase() {
        if (database == null) {
            synchronized (VitaDatabaseProvider.class) {
                if (database == null) {
                    // The URI store and both recorders reach the database only through this
                    // getter, so they all get this one instance.
                    this.database = new VitaDatabaseProviderImpl();
                }
            }
        }
        return database;
    }

    @Override
    public VirtualVersionStore getVirtualVersionStore() {
        if (virtualVersionStore == null) {
            synchronized (VirtualVersionStore.class) {
                if (virtualVersionStore == null) {
                    // One store is shared by the meta info updater, ready callback, component
                    // callback and remote fetcher.
                    this.virtualVersionStore = new VirtualVersionStore();
                }
            }
        }
        return virtualVersionStore;
    }

    @Override
    public IForeground getForeground() {
        if (foreground == null) {
            synchronized (IForeground.class) {
                if (foreground == null) {
                    // Taken from the VitaContext provider. If the provider returns null, the field
                    // stays null, and every later call enters the lock and asks the provider
                    // again.
                    this.foreground = VitaContext.getVitaProvider().provideForeground();
                }
            }
        }
        return foreground;
    }

    @Override
    public ConfigMatcher getConfigMatcher() {
        if (configMatcher == null) {
            synchronized (ConfigMatcher.class) {
                if (configMatcher == null) {
                    // Built from the config center and the error tracker. The error tracker is created
                    // first if it does not exist yet.
                    this.configMatcher = new VersionControlImpl(VitaContext.getVitaProvider().provideConfigCenter(),
                            getErrorTracker());
                }
            }
        }
        return configMatcher;
    }

    @Override
    public ComponentForbidChecker getForbidChecker() {
        if (forbidChecker == null) {
            synchronized (ComponentForbidChecker.class) {
                if (forbidChecker == null) {
                    this.forbidChecker = new VitaForbidMode();
                }
            }
        }
        return forbidChecker;
    }

    @Override
    public LowPower getLowPower() {
        if (lowPower == null) {
            synchronized (LowPower.class) {
                if (lowPower == null) {
                    // Same pattern as the foreground: a null from the provider is not cached, so
                    // the next call retries.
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
                    // A null from the provider is not cached here either.
                    this.lowStorage = VitaContext.getVitaProvider().provideLowStorage();
                }
            }
        }
        return lowStorage;
    }

    @Override
    public ErrorTracker getErrorTracker() {
        if (errorTracker == null) {
            synchronized (ErrorTracker.class) {
                if (errorTracker == null) {
                    // A StatReporterImpl serves as the error tracker shared by the config matcher
                    // and the URI loader.
                    this.errorTracker = new StatReporterImpl();
                }
            }
        }
        return errorTracker;
    }

    @Override
    public CompPatrolTask getPatrolTask() {
        if (patrolTask == null) {
            synchronized (CompPatrolTask.class) {
                if (patrolTask == null) {
                    // The patrolman gets the same component file system, local component repo and foreground
                    // instances that other getters hand out.
                    CompPatrolman patrolman = new CompPatrolman(getComponentFileSystem(), getLocalComponentRepo(), getForeground());
                    // Callers receive the patrolman only through a CompPatrolmanWrapper.
                    this.patrolTask = new CompPatrolmanWrapper(patrolman);
                }
            }
        }
        return patrolTask;
    }

    @Override
    public ComponentFileSystem getComponentFileSystem() {
        if (componentFileSystem == null) {
            synchronized (ComponentFileSystem.class) {
                if (componentFileSystem == null) {
                    // The error tracker is fetched through VitaContext.getModuleProvider() rather
                    // than this object's getErrorTracker. It is the same tracker as the others
                    // only when that call returns this provider.
                    componentFileSystem = new ComponentFileSystem(getLocalComponentRepo(), VitaContext.getVitaFileManager(), VitaContext.getModuleProvider().getErrorTracker());
                }
            }
        }
        return componentFileSystem;
    }

    @Override
    public CompMetaInfoUpdater getMetaInfoUpdater() {
        if (metaInfoUpdater == null) {
            synchronized (CompMetaInfoUpdater.class) {
                if (metaInfoUpdater == null) {
                    // Calls createVitaClient. If no client exists yet, building the meta info updater
                    // therefore also registers the download listeners.
                    metaInfoUpdater = new CompMetaInfoUpdater(getLocalComponentRepo(),
                            getVirtualVersionStore(),
                            VitaContext.getVitaFileManager(),
                            getForeground(),
                            VitaContext.getConfigCenter(),
                            createVitaClient());
                }
            }
        }
        return metaInfoUpdater;
    }

    @Override
    public VitaAccessRecorder getAccessRecorder() {
        if (accessRecorder == null) {
            synchronized (VitaAccessRecorder.class) {
                if (accessRecorder == null) {
                    // Both recorders share the one database from getDatabase. The version recorder
                    // also takes the shared local component repo.
                    accessRecorder = new VitaAccessRecorder(getDatabase());
                }
            }
        }
        return accessRecorder;
    }

    @Override
    public VitaVersionRecorder getVersionRecorder() {
        if (versionRecorder == null) {
            synchronized (VitaVersionRecorder.class) {
                if (versionRecorder == null) {
                    versionRecorder = new VitaVersionRecorder(getDatabase(), getLocalComponentRepo());
                }
            }
        }
        return versionRecorder;
    }

    @Override
    public IVitaMMKV getMmkv() {
        if (mmkv == null) {
            synchronized (IVitaMMKV.class) {
                // Unlike the other getters, this returns early from inside the lock when another
                // thread filled the field in the meantime. The timing log below then runs only for
                // the call that builds the store.
                if (mmkv != null) {
                    return mmkv;
                }
                // SystemClock.elapsedRealtime counts milliseconds, so a start of 1200 and an end
                // of 1215 logs a cost of 15. A null from the provider is not cached, so the next
                // call measures again.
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
    public VitaReadyCallback getReadyCallback() {
        if (readyCallback == null) {
            // The ready callback is a VitaUpdaterImpl, hence the lock on that class. It takes the
            // file manager and config center straight from VitaContext and the virtual version
            // store, foreground and low-power state from the shared getters.
            synchronized (VitaUpdaterImpl.class) {
                if (readyCallback == null) {
                    readyCallback = new VitaUpdaterImpl(VitaContext.getVitaFileManager(),
                            getVirtualVersionStore(), getForeground(), getIndexComponentManager(),
                            getLowPower(), VitaContext.getConfigCenter());
                }
            }
        }
        return readyCallback;
    }

    @Override
    public VitaComponentCallback getComponentCallback() {
        if (componentCallback == null) {
            synchronized (VitaFetcherImpl.class) {
                if (componentCallback == null) {
                    // Also resolves the first-hit listener and the debugger, each under its own lock,
                    // while this lock is held.
                    componentCallback = new VitaFetcherImpl(VitaContext.getVitaFileManager(),
                            getVirtualVersionStore(), getForeground(), getIndexComponentManager(),
                            getLowPower(), VitaContext.getConfigCenter(), getLocalComponentRepo(),
                            getFirstHitListener(), getVitaDebugger(), VitaContext.getFileSeparatePatchManager());
                }
            }
        }
        return componentCallback;
    }

    @Override
    public FirstHitListener getFirstHitListener() {
        if (firstHitListener == null) {
            // Called from getComponentCallback while that getter holds the VitaFetcherImpl lock,
            // so this lock can be taken nested inside it.
            synchronized (FirstHitManagerImpl.class) {
                if (firstHitListener == null) {
                    firstHitListener = new FirstHitManagerImpl(VitaContext.getVitaFileManager());
                }
            }
        }
        return firstHitListener;
    }

    @Override
    public CleanController getCleaner() {
        // No caching here: every call returns DefaultCacheCleaner.getInstance(), and
        // getMemoryCache likewise returns CacheControllerImpl.getInstance().
        return DefaultCacheCleaner.getInstance();
    }

    @Override
    public CacheController getMemoryCache() {
        return CacheControllerImpl.getInstance();
    }

    /**
     * Declared beside its getter, but guarded with the same double-checked pattern as the fields
     * above.
     */
    private volatile UpgradingPool upgradingPool;

    @Override
    public UpgradingPool getUpgradingPool() {
        if (upgradingPool == null) {
            synchronized (UpgradingPool.class) {
                if (upgradingPool == null) {
                    upgradingPool = new UpgradingCompPool();
                }
            }
        }
        return upgradingPool;
    }

    private volatile RemoteFetcher remoteFetcher;

    @Override
    public RemoteFetcher getRemoteFetcher() {
        if (remoteFetcher == null) {
            synchronized (CompV3FetcherImpl.class) {
                if (remoteFetcher == null) {
                    // Built with the VitaContext cipher plus the shared local component repo and
                    // virtual version store.
                    this.remoteFetcher = new CompV3FetcherImpl(VitaContext.getVitaCipher(), getLocalComponentRepo(), getVirtualVersionStore());
                }
            }
        }
        return remoteFetcher;
    }

    private volatile VitaUpdateManager updateManager;

    @Override
    public VitaUpdateManager getUpdateManager() {
        if (updateManager == null) {
            // Locks on ComponentDownloadPatcherImpl.class even when VitaDownloaderV2 ends up being
            // chosen.
            synchronized (ComponentDownloadPatcherImpl.class) {
                if (updateManager == null) {
                    IConfigCenter configCenter = VitaContext.getVitaProvider().provideConfigCenter();
                    // The implementation is chosen once. A non-null config center whose gray value
                    // for this key is true gives a new ComponentDownloadPatcherImpl. A null center
                    // or a false value gives VitaDownloaderV2.get(), and false is also the default
                    // passed. The choice is then cached, so a later change of the flag has no
                    // effect on this provider.
                    if (configCenter != null && configCenter.getConsistentGrayValue("ab_vita_enable_download_refactor_72400", false)) {
                        this.updateManager = new ComponentDownloadPatcherImpl();
                    } else {
                        this.updateManager = VitaDownloaderV2.get();
                    }
                }
            }
        }
        return updateManager;
    }
}
