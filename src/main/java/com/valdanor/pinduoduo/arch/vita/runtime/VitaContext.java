/*
 * Holds the process-wide dependencies of the component runtime in static fields reached through
 * static getters. Some are injected by setters before use; others are created lazily from the
 * injected IVitaProvider or built directly, using double-checked locking on volatile fields. When
 * an injected dependency is missing, most getters report the miss and hand back a stub that is not
 * cached, so each such call reports again and gets a new object. The module provider is the
 * exception: it must be set first, and every getter that goes through it throws until then.
 */
package com.valdanor.pinduoduo.arch.vita.runtime;

import android.app.Application;
import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.DefaultVitaProvider;
import com.valdanor.pinduoduo.arch.vita.FilePatchStore;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IVitaProvider;
import com.valdanor.pinduoduo.arch.vita.IVitaSecurity;
import com.valdanor.pinduoduo.arch.vita.LocalCompRepository;
import com.valdanor.pinduoduo.arch.vita.StubVitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.backup.IVitaBackup;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupImpl;
import com.valdanor.pinduoduo.arch.vita.stub.LoggingVitaReporter;
import com.valdanor.pinduoduo.arch.vita.stub.StubComponentStore;
import com.valdanor.pinduoduo.arch.vita.stub.StubConfigCenter;
import com.valdanor.pinduoduo.arch.vita.stub.StubErrorReporter;
import com.valdanor.pinduoduo.arch.vita.stub.StubPatchManager;
import com.valdanor.pinduoduo.arch.vita.stub.VitaReport;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestCache;
import com.valdanor.pinduoduo.arch.vita.manager.ComponentPatchManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.module.FormatSupportFlags;
import com.valdanor.pinduoduo.arch.vita.module.LaunchCost;
import com.valdanor.pinduoduo.arch.vita.module.ModuleProvider;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;

import java.io.File;

/**
 * 组件运行所需依赖的静态访问入口，未注入时返回占位实现
 */
public class VitaContext {
    /**
     * Each field is volatile so that the unlocked null check in a getter sees an object only after
     * the thread that stored it has fully published it.
     */
    private static volatile IVitaProvider provider = null;
    private static volatile LocalCompRepository fileManager = null;
    private static volatile ErrorReporter errorReporter = null;
    private static volatile IConfigCenter configCenter = null;
    private static volatile FilePatchStore filePatchManager = null;
    private static volatile VitaManager.IVitaReporter vitaReporter = null;
    private static volatile VitaManager vitaManager = null;
    private static volatile IVitaBackup vitaBackup = null;
    private static volatile IVitaSecurity vitaSecurity = null;
    private static volatile VitaCipher vitaCipher = null;
    private static volatile FormatSupportFlags imageFormat = null;
    private static volatile ModuleProvider moduleProvider = null;
    private static volatile ManifestCache manifestCache = null;
    private static volatile ComponentFileSystem fileSystem = null;
    /**
     * The three directory fields are computed once under the VitaContext.class lock and afterwards
     * returned without locking.
     */
    private static volatile File componentDir = null;
    private static volatile File vitaDir = null;
    private static volatile File lockFileDir = null;
    private static volatile ComponentPatchManager componentPatchManager = null;
    private static volatile LaunchCost performance = null;

    public static void setVitaProvider(IVitaProvider provider) {
        VitaContext.provider = provider;
    }

    public static IVitaProvider getVitaProvider() {
        // With no provider injected, a new DefaultVitaProvider is built on every call and never
        // stored, so each call gets a distinct instance.
        if (provider != null) {
            return provider;
        }
        return new DefaultVitaProvider();
    }

    public static void setModuleProvider(ModuleProvider provider) {
        // Only the first non-null provider is kept; any later call is ignored while one is set.
        if (VitaContext.moduleProvider == null) {
            VitaContext.moduleProvider = provider;
        }
    }

    public static ModuleProvider getModuleProvider() {
        // Throws rather than falling back, so any call that reaches this before setModuleProvider
        // fails at once.
        if (moduleProvider == null) {
            throw new RuntimeException("null module provider");
        }
        return moduleProvider;
    }

    public static ErrorReporter getErrorReporter() {
        if (errorReporter != null) {
            return errorReporter;
        }

        // The second check inside the lock stops two racing threads from both asking the provider;
        // with no provider set the field stays null and the stub path below runs.
        synchronized (ErrorReporter.class) {
            if (errorReporter == null) {
                if (provider != null) {
                    errorReporter = provider.provideErrorReporter();
                }
            } else {
                return errorReporter;
            }
        }

        if (errorReporter != null) {
            return errorReporter;
        }

        // Unlike the other fallbacks, this one reports only through VitaReport, because calling
        // getErrorReporter from here would recurse; the stub is also built fresh on each call.
        VitaReport.reportError("DummyErrorReporter");
        return new StubErrorReporter();
    }

    public static void setVitaFileManager(LocalCompRepository manager) {
        fileManager = manager;
    }

    public static LocalCompRepository getVitaFileManager() {
        // There is no lazy creation here: the repository must be injected through
        // setVitaFileManager, and until then every call reports twice and returns a new
        // StubComponentStore.
        if (fileManager != null) {
            return fileManager;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaFileManager"));
        VitaReport.reportError("DummyVitaFileManager");
        return new StubComponentStore();
    }

    public static IConfigCenter getConfigCenter() {
        // The lock is skipped entirely when there is no provider; if the provider returns null,
        // nothing is cached and the next call asks it again.
        if (configCenter == null && provider != null) {
            synchronized (IConfigCenter.class) {
                if (configCenter == null) {
                    configCenter = provider.provideConfigCenter();
                }
            }
        }
        if (configCenter != null) {
            return configCenter;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyConfigCenter"));
        VitaReport.reportError("DummyConfigCenter");
        return new StubConfigCenter();
    }

    public static void setFileSeparatePatchManager(FilePatchStore manager) {
        filePatchManager = manager;
    }

    public static FilePatchStore getFileSeparatePatchManager() {
        if (filePatchManager != null) {
            return filePatchManager;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyFileSeparatePatchManager"));
        VitaReport.reportError("DummyFileSeparatePatchManager");
        return new StubPatchManager();
    }

    public static VitaManager.IVitaReporter getVitaReporter() {
        // Follows the same pattern as getConfigCenter: a null from the provider is retried on the
        // next call, and a missing reporter falls back to a new LoggingVitaReporter.
        if (vitaReporter == null && provider != null) {
            synchronized (VitaManager.IVitaReporter.class) {
                if (vitaReporter == null) {
                    vitaReporter = provider.provideVitaReporter();
                }
            }
        }

        if (vitaReporter != null) {
            return vitaReporter;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaReporter"));
        VitaReport.reportError("DummyVitaReporter");
        return new LoggingVitaReporter();
    }

    public static void setVitaManager(VitaManager manager) {
        vitaManager = manager;
    }

    @Deprecated
    public static VitaManager getVitaManager() {
        // The stub is built on a fresh DefaultVitaProvider, not on the injected provider, even
        // when one is set.
        if (vitaManager != null) {
            return vitaManager;
        }

        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaManager"));
        VitaReport.reportError("DummyVitaManager");
        return new StubVitaManager(new DefaultVitaProvider());
    }

    public static boolean isDebug() {
        return getVitaProvider().isDebug();
    }

    public static IVitaBackup getVitaBackup() {
        if (vitaBackup != null) {
            return vitaBackup;
        }

        // Built directly rather than injected, so it never falls back; the second check inside the
        // lock keeps concurrent first calls down to a single VitaBackupImpl.
        synchronized (IVitaBackup.class) {
            if (vitaBackup != null) {
                return vitaBackup;
            }
            vitaBackup = new VitaBackupImpl();
        }
        return vitaBackup;
    }

    public static ComponentPatchManager getComponentPatchManager() {
        if (componentPatchManager != null) {
            return componentPatchManager;
        }

        synchronized (ComponentPatchManager.class) {
            if (componentPatchManager != null) {
                return componentPatchManager;
            }
            componentPatchManager = new ComponentPatchManager();
        }
        return componentPatchManager;
    }

    public static VitaClient getVitaClient() {
        return getModuleProvider().createVitaClient();
    }

    public static IVitaSecurity getVitaSecurity() {
        if (vitaSecurity != null) {
            return vitaSecurity;
        }
        synchronized (IVitaSecurity.class) {
            // There is no stub here: with no provider, or a provider that returns null, the method
            // returns null and a later call tries again.
            if (vitaSecurity == null) {
                if (provider != null) {
                    vitaSecurity = provider.provideVitaSecurity();
                }
            } else {
                return vitaSecurity;
            }
        }
        return vitaSecurity;
    }

    public static VitaCipher getVitaCipher() {
        if (vitaCipher != null) {
            return vitaCipher;
        }
        synchronized (VitaCipher.class) {
            // The cipher is built once from whatever getVitaSecurity returns at that moment,
            // including null, and that same instance is kept for all later calls.
            if (vitaCipher == null) {
                vitaCipher = new VitaCipher(getVitaSecurity());
            } else {
                return vitaCipher;
            }
        }
        return vitaCipher;
    }

    public static ManifestCache getManifestCache() {
        if (manifestCache != null) {
            return manifestCache;
        }
        synchronized (ManifestCache.class) {
            if (manifestCache != null) {
                return manifestCache;
            }
            manifestCache = new ManifestCache();
        }
        return manifestCache;
    }

    public static void setSupportImageFormat(FormatSupportFlags formatFlag) {
        // Can replace an earlier value at any time, including the default created by
        // getSupportImageFormat.
        imageFormat = formatFlag;
    }

    public static FormatSupportFlags getSupportImageFormat() {
        if (imageFormat != null) {
            return imageFormat;
        }
        synchronized (FormatSupportFlags.class) {
            if (imageFormat != null) {
                return imageFormat;
            }
            // Until setSupportImageFormat is called, the default has all three flags false.
            imageFormat = new FormatSupportFlags(false, false, false);
        }
        return imageFormat;
    }

    /**
     * @deprecated use {@link ModuleProvider#getComponentFileSystem()}, and {@link VitaContext#getModuleProvider()} to cast it.
     */
    @Deprecated
    public static ComponentFileSystem getFileSystem() {
        return getModuleProvider().getComponentFileSystem();
    }

    public static File getDirForComponent(String compId) {
        // The lookup goes through the module provider, so this throws before setModuleProvider.
        // Example: an id with no local entry that NewDirCompUtils marks as new-dir resolves to the
        // .vita directory, while an installed component follows its own useNewDir flag whatever
        // its id.
        LocalComponentInfo compInfo = getModuleProvider().getLocalComponentRepo().getLocalComp(compId);
        if (compInfo == null) {
            if (NewDirCompUtils.isNewDirComp(compId)) {
                return getVitaDir();
            } else {
                return getComponentDir();
            }
        }
        if (compInfo.useNewDir) {
            return getVitaDir();
        }
        return getComponentDir();
    }

    public static File getComponentDir() {
        if (componentDir != null) {
            return componentDir;
        }
        synchronized (VitaContext.class) {
            if (componentDir == null) {
                // The path is <filesDir>/.components. If a plain file already sits there,
                // StorageUtils.checkDir is given the path first; the field is then cached whether
                // or not mkdirs succeeds.
                File tempDir = new File(getApplication().getFilesDir(), ".components");
                if (tempDir.isFile()) {
                    StorageUtils.checkDir(tempDir, "VitaContext#getComponentDir");
                }
                if (!SafeCollections.exists(tempDir)) {
                    tempDir.mkdirs();
                }
                componentDir = tempDir;
            }
        }
        return componentDir;
    }

    public static File getVitaDir() {
        if (vitaDir != null) {
            return vitaDir;
        }
        synchronized (VitaContext.class) {
            if (vitaDir == null) {
                // Takes the same steps as getComponentDir, for <filesDir>/.vita, and shares the
                // same VitaContext.class lock.
                File tempDir = new File(getApplication().getFilesDir(), ".vita");
                if (tempDir.isFile()) {
                    StorageUtils.checkDir(tempDir, "VitaContext#getVitaDir");
                }
                if (!SafeCollections.exists(tempDir)) {
                    tempDir.mkdirs();
                }
                vitaDir = tempDir;
            }
        }
        return vitaDir;
    }

    public static File getLockFileDir() {
        if (lockFileDir != null) {
            return lockFileDir;
        }
        synchronized (VitaContext.class) {
            if (lockFileDir == null) {
                // Calls getComponentDir while already holding the VitaContext.class lock; Java
                // monitors are reentrant, so the nested lock is taken again without blocking. The
                // result is <filesDir>/.components/.newLocker.
                File tempDir = new File(getComponentDir(), ".newLocker");
                if (tempDir.isFile()) {
                    StorageUtils.checkDir(tempDir, "VitaContext#getLockFileDir");
                }
                if (!SafeCollections.exists(tempDir)) {
                    tempDir.mkdirs();
                }
                lockFileDir = tempDir;
            }
        }
        return lockFileDir;
    }

    public static Application getApplication() {
        // Without an injected provider this goes to a fresh DefaultVitaProvider, as in
        // getVitaProvider.
        return getVitaProvider().getApplication();
    }

    public static Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    public static LaunchCost getPerformance() {
        if (performance == null) {
            synchronized (LaunchCost.class) {
                if (performance == null) {
                    performance = new LaunchCost();
                }
            }
        }
        return performance;
    }

    public static ErrorTracker getErrorTracker() {
        // Like getVitaClient, this throws until a module provider is set.
        return getModuleProvider().getErrorTracker();
    }
}
