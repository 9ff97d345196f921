/*
 * Restores backup components at startup, schedules component update checks, resolves resource
 * paths inside installed or bundled components, and forwards listener notifications. In the main
 * process, init records a start time and installs backups on a compute thread with retries. It
 * then notifies init listeners and arms the first update check, while other processes only
 * decompress backups or apply low-power handling. Update checks go through one main-thread
 * handler: scheduleCheckUpdate keeps a single pending message, CheckUpdateHandler turns it back
 * into checkUpdateIfAllowed, and the volatile backupFinished flag decides whether a check proceeds
 * or is retried later. Resource lookups go through loadResourcePath, which rejects
 * parent-directory paths, defers to resolveResourcePath and reports the result; the asset-aware
 * loaders choose between installed files, on-demand decompression and bundled asset URLs.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupMonitorImpl;
import com.valdanor.pinduoduo.arch.vita.block.VersionBlockHelper;
import com.valdanor.pinduoduo.arch.vita.callback.IFileCopier;
import com.valdanor.pinduoduo.arch.vita.compversion.CompVersionBuilder;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ComponentReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.DirVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.DirectoryVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.TrackingVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.inner.DecompressTaskManager;
import com.valdanor.pinduoduo.arch.vita.inner.FakeCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDailyUsageStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.ComponentData;
import com.valdanor.pinduoduo.arch.vita.model.FakeComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.ConfigMatcher;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.ModuleProviderImpl;
import com.valdanor.pinduoduo.arch.vita.monitor.ReadMonitor;
import com.valdanor.pinduoduo.arch.vita.patch.FileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.AbTestUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mobile Vita Component Manager
 *
 */
public class VitaManagerImpl extends VitaManager {
    private static final String TAG = "Vita.VitaManagerImpl";
    /**
     * Upper bound on backup install attempts in applyBootBackup; a run that keeps failing tries
     * five times, then reports init code 2.
     */
    private static final int MAX_BACKUP_RETRY = 5;
    // bundle组件库更新的默认延时 10s
    private static final int DEFAULT_CHECK_DELAY_MS = 10 * 1000;
    /**
     * Delay for a deferred check when backup installation has not finished; that retried check is
     * sent with forceCheck set, so it proceeds when it fires even if backup is still running.
     */
    private static final int RETRY_CHECK_DELAY_MS = 30 * 1000;
    /**
     * Message code for the single pending update check; scheduleCheckUpdate removes earlier
     * messages with this code before posting, and CheckUpdateHandler ignores every other code.
     */
    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * Init code given to listeners when every backup installed; failure or an exception gives 2
     * instead.
     */
    private static final int INIT_CODE_SUCCESS = 1;
    /**
     * Compared with message arg1 and arg2, which scheduleCheckUpdate sets to 1 for true and 0 for
     * false.
     */
    private static final int SENTINEL_ONE = 1;
    /**
     * Main-thread handler shared by update-check scheduling, invokeCompUpdated and main-thread
     * init callbacks; on API 23 and later its looper's queue also receives the idle handler from
     * scheduleUpdateCheckOnInit.
     */
    private final PddHandler handler;

    /**
     * Threshold used by isUpdateDue; checkUpdateAtDelay overwrites it, and
     * scheduleUpdateCheckOnInit may add a random scatter to it.
     */
    private long checkUpdateDelayMs = DEFAULT_CHECK_DELAY_MS;
    /**
     * Set only in the main-process branch of init; isUpdateDue and the pre-M delay calculation
     * measure from it, so in other processes it stays 0.
     */
    private long startTimeMillis;
    /**
     * Counts failed install attempts for the retry loop; it is only ever incremented, so the
     * MAX_BACKUP_RETRY bound applies over the object's whole lifetime.
     */
    private int backupRetryCount = 0;
    /**
     * Written on the backup compute thread and on the main handler, and read when an update check
     * fires; volatile makes a write on one thread visible to the other.
     */
    private volatile boolean backupFinished = false;

    /**
     * Synchronized wrapper, so single add and remove calls are atomic from any thread; code
     * iterating the set returned by getBlacklistComps must still synchronize on it, as
     * Collections.synchronizedSet requires.
     */
    private final Set<String> blacklistComps = Collections.synchronizedSet(new HashSet<>());

    /**
     * Copy-on-write lists let the notify loops iterate a snapshot while other threads add or
     * remove listeners, with no ConcurrentModificationException.
     */
    private final List<InitListenerHolder> initListeners = new CopyOnWriteArrayList<>();
    private final List<OnCompUpdateListener> compUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<OnInnerCompUpdateListener> innerCompUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * Repository read from VitaContext after VitaFileManager.init; used for path resolution, file
     * sets, storage reports, cleaning and component removal.
     */
    private final LocalCompRepository fileManager;

    /**
     * Application context of the current application, fetched fresh on each call.
     */
    public static Context getContext() {
        return PddActivityThread.currentApplication().getApplicationContext();
    }

    /**
     * Registers the module provider and patch manager in VitaContext and initializes the file
     * manager before the repository is read back from VitaContext. The handler is built last, with
     * a callback that holds this manager only weakly.
     */
    public VitaManagerImpl(IVitaProvider provider) {
        super(provider);
        VitaContext.setModuleProvider(new ModuleProviderImpl());
        VitaContext.setFileSeparatePatchManager(new FileSeparatePatchManager());
        VitaFileManager.init(provider);
        fileManager = VitaContext.getVitaFileManager();
        handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.BS, new CheckUpdateHandler(this));
    }

    /**
     * Work depends on the process. Outside the main process, backups are decompressed only when
     * the ProcessUtils2 check passes. In the main process, the start time is taken before
     * applyBootBackup, and the disk-space check below runs in every process.
     */
    @Override
    public void init() {
        if (!VitaUtils.isCurrentProcess(PddActivityThread.currentApplication().getApplicationContext())) {
            Logger2.i(TAG, "Vita init in Non-MainProcess");

            if (ProcessUtils2.isTitanProcess()) {
                decompressBackupComps();
            }

            // The flag defaults to false, so other processes skip low-power pausing unless the
            // config turns it on.
            final boolean applyLowPower = VitaContext.getConfigCenter().isFlowControl("ab_vita_titan_apply_low_power", false);
            if (applyLowPower) {
                applyLowPowerMode();
            }
        } else {
            Logger2.i(TAG, "Vita init in MainProcess");

            // Taken before applyBootBackup so that isUpdateDue and the pre-M delay in
            // scheduleUpdateCheckOnInit measure from init.
            startTimeMillis = System.currentTimeMillis();

            // applyBootBackup only queues a compute task, so low-power state is applied right
            // after without waiting for backups.
            applyBootBackup();
            applyLowPowerMode();
        }

        final DiskSpaceMonitor diskSpaceStatsHelper = new DiskSpaceMonitor();
        diskSpaceStatsHelper.checkAndReport();
    }

    /**
     * Keeps FsOperationExecutor paused while the low-power module reports low power. A listener
     * mirrors later changes, and the current state is applied at once so the executor is right
     * before the first change event. Without a LowPower module nothing is paused or resumed, and
     * each call adds one more listener.
     */
    private void applyLowPowerMode() {
        LowPower lowPower = VitaContext.getModuleProvider().getLowPower();
        if (lowPower == null) {
            return;
        }
        lowPower.addListener(low -> {
            if (low) {
                FsOperationExecutor.get().pause();
            } else {
                FsOperationExecutor.get().resume();
            }
        });
        if (lowPower.isLowPower()) {
            FsOperationExecutor.get().pause();
        } else {
            FsOperationExecutor.get().resume();
        }
    }

    /**
     * Returns a snapshot: the values are copied into a new CopyOnWriteArrayList, so later changes
     * to the backup map do not show in it.
     */
    @Override
    @Deprecated
    public List<IVitaComponent> getBackupCompList() {
        final Map<String, IVitaComponent> backupCompMap = VitaContext.getVitaBackup().getBackupCompMap();
        return new CopyOnWriteArrayList<>(backupCompMap.values());
    }

    /**
     * Live map from the backup module, keyed by component key, used for the per-component lookups
     * below.
     */
    private Map<String, IVitaComponent> getBackupCompMap() {
        return VitaContext.getVitaBackup().getBackupCompMap();
    }

    @Override
    public void initFakeComps(List<FakeComponentInfo> fakeComponentInfos) {
        FakeCompHelper.setFakeComps(fakeComponentInfos);
    }

    /**
     * Registers with no looper, so the callback runs on the main handler when invokeInMain is
     * true, otherwise inline on the thread that notifies init.
     */
    @Override
    public void addOnVitaInitListener(OnVitaInitListener listener, boolean invokeInMain) {
        addInitListener(listener, null, invokeInMain);
    }

    private void addInitListener(OnVitaInitListener listener, Looper looper, boolean invokeInMain) {
        initListeners.add(new InitListenerHolder(listener, looper, invokeInMain));
    }

    /**
     * A null varargs array is ignored; repeated names collapse because the target is a set.
     */
    @Override
    public void addBlacklistComps(String... componentNames) {
        if (componentNames == null) {
            return;
        }

        blacklistComps.addAll(Arrays.asList(componentNames));
    }

    /**
     * A null array is ignored, and names not in the set are skipped by removeAll.
     */
    @Override
    public void removeBlacklistComps(String... componentNames) {
        if (componentNames == null) {
            return;
        }

        blacklistComps.removeAll(Arrays.asList(componentNames));
    }

    /**
     * Returns the live synchronized set, not a copy, so changes made through it alter the
     * manager's blacklist.
     */
    @Override
    public Set<String> getBlacklistComps() {
        return blacklistComps;
    }


    /**
     * The overloads fill defaults step by step: no listener, then no forced check, then no tag,
     * then storeToBackUp false, all ending in the five-argument method.
     */
    @Override
    public void fetchLatestComps(List<String> scatteredComps) {
        fetchLatestComps(scatteredComps, null);
    }

    @Override
    public void fetchLatestComps(List<String> scatteredComps, IFetcherListener listener) {
        fetchLatestComps(scatteredComps, listener, false);
    }

    @Override
    public void fetchLatestComps(List<String> comps, IFetcherListener listener, boolean forceCheckUpdate) {
        fetchLatestComps(comps, null, listener, forceCheckUpdate);
    }

    @Override
    public void fetchLatestComps(List<String> comps, String tag, IFetcherListener listener, boolean forceCheckUpdate) {
        fetchLatestComps(comps, tag, listener, forceCheckUpdate, false);
    }

    /**
     * Builds one FetchRequestInfo, stamped with the current time, and hands it to the component
     * callback, which does the actual fetching; this method returns without waiting for it.
     */
    @Override
    public void fetchLatestComps(List<String> scatteredComps, String tag, IFetcherListener listener, boolean forceCheckUpdate, boolean storeToBackUp) {
        // A forced update check downloads at priority 8 (immediate), a normal fetch at 2.
        final int timeoutSeconds = forceCheckUpdate ? 8 : 2;
        VitaContext.getModuleProvider().getComponentCallback().fetch(
            new FetchRequestInfo(
                listener,
                forceCheckUpdate,
                System.currentTimeMillis(),
                timeoutSeconds,
                scatteredComps,
                storeToBackUp,
                tag));
    }

    /**
     * Delegates to the component manager for compKey; the int result comes straight from
     * moveComponent.
     */
    @Override
    public int moveComp(String compKey, String compVersion, String dstDir, IFileCopier fileCopier) {
        return VitaContext.getModuleProvider().getComponentFileSystem().getComponentManager(compKey).moveComponent(dstDir, compVersion, fileCopier);
    }

    @Override
    public VitaFetchBuilder fetchBuilder() {
        return new VitaFetchBuilder();
    }

    @Override
    public UpdateStatus getCompUpdatingStatus() {
        return VitaDownload.getUpdateStatus();
    }

    /**
     * Null is ignored; the list allows duplicates, so adding a listener twice registers it twice,
     * and each remove drops one occurrence.
     */
    @Override
    public void addOnCompUpdateListener(OnCompUpdateListener listener) {
        if (listener != null) {
            compUpdateListeners.add(listener);
        }
    }

    @Override
    public void removeOnCompUpdateListener(OnCompUpdateListener listener) {
        if (listener != null) {
            compUpdateListeners.remove(listener);
        }
    }

    @Override
    public void addOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {
        if (listener != null) {
            innerCompUpdateListeners.add(listener);
        }
    }

    @Override
    public void removeOnInnerCompUpdateListener(OnInnerCompUpdateListener listener) {
        if (listener != null) {
            innerCompUpdateListeners.remove(listener);
        }
    }

    @Deprecated
    public IVitaReporter getVitaReporter() {
        return VitaContext.getVitaReporter();
    }

    /**
     * Posted to the main handler, so listeners get onCompUpdated on the main thread after this
     * call returns; the other notify methods below call listeners on the caller's thread.
     */
    public void invokeCompUpdated(final String updatedCompName) {
        handler.post("VitaManagerImpl#invokeCompUpdated", () -> {
            Iterator<OnCompUpdateListener> iterator = SafeCollections.iterator(compUpdateListeners);
            while (iterator.hasNext()) {
                OnCompUpdateListener listener = iterator.next();
                if (listener != null) {
                    listener.onCompUpdated(updatedCompName);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, passing the old and new versions through
     * unchanged.
     */
    public void notifyBeforeCompUpdate(String componentName, String oldVersion, String version) {
        Iterator<OnCompUpdateListener> iterator = SafeCollections.iterator(compUpdateListeners);
        while (iterator.hasNext()) {
            OnCompUpdateListener listener = iterator.next();
            if (listener != null) {
                listener.beforeCompUpdate(componentName, oldVersion, version);
            }
        }
    }

    /**
     * Logs only when the set is non-null, but listeners are called even when it is null.
     */
    public void invokeCompStartUpdate(Set<String> componentNames) {
        if (componentNames != null) {
            Logger2.i(TAG, "Component start to update: %s", componentNames);
        }
        Iterator<OnCompUpdateListener> iterator = SafeCollections.iterator(compUpdateListeners);
        while (iterator.hasNext()) {
            OnCompUpdateListener listener = iterator.next();
            if (listener != null) {
                listener.onCompStartUpdate(componentNames);
            }
        }
    }

    /**
     * Returns early when no names are given. Plain listeners get only the names, while inner
     * listeners also get the success flag and resultInfo. resultInfo is read for logging, so it
     * must be non-null whenever names are passed.
     */
    public void notifyCompFinishUpdate(boolean success, IFetcherListener.ResultInfo resultInfo, String... componentNames) {
        if (componentNames.length <= 0) {
            return;
        }

        for (String componentName : componentNames) {
            Logger2.i(TAG, "Component finish to update: %s success: %b errorMsg: %s", componentName, success, resultInfo.errorMsg);
        }

        Iterator<OnCompUpdateListener> iterator = SafeCollections.iterator(compUpdateListeners);
        while (iterator.hasNext()) {
            OnCompUpdateListener listener = iterator.next();
            if (listener != null) {
                listener.onCompFinishUpdate(Arrays.asList(componentNames));
            }
        }
        Iterator<OnInnerCompUpdateListener> innerIterator = SafeCollections.iterator(innerCompUpdateListeners);
        while (innerIterator.hasNext()) {
            OnInnerCompUpdateListener listener = innerIterator.next();
            if (listener != null) {
                listener.onCompFinishUpdate(Arrays.asList(componentNames), success, resultInfo);
            }
        }
    }

    /**
     * Stores the delay, so isUpdateDue uses it as the new threshold. It also replaces any pending
     * check with one that fires after delayMs.
     */
    @Override
    public void checkUpdateAtDelay(long delayMs) {
        checkUpdateDelayMs = delayMs;
        scheduleCheckUpdate(checkUpdateDelayMs, false, false);
    }

    /**
     * The Throwable is logged only to capture the call stack. The daily storage report is also
     * triggered here, with no 5-second delay.
     */
    @Override
    public void checkUpdateAtDelay() {
        Logger2.i(TAG, "checkUpdateAtDelay", new Throwable());
        checkUpdateAtDelay(DEFAULT_CHECK_DELAY_MS);
        scheduleStorageReport(false);
    }

    /**
     * Removing MSG_CHECK_UPDATE first keeps at most one check pending, so a later call replaces an
     * earlier one even if its delay is longer. For example, forceCheck true and retry false give
     * arg1 1 and arg2 0, which CheckUpdateHandler decodes back.
     */
    private void scheduleCheckUpdate(long delay, boolean forceCheck, boolean retry) {
        handler.removeMessages(MSG_CHECK_UPDATE);
        Logger2.i(TAG, "Will checkUpdate after: %d", delay);
        Message message = handler.obtainMessage("VitaManagerImpl#fireCheckUpdateMsg", MSG_CHECK_UPDATE);
        message.arg1 = forceCheck ? 1 : 0;
        message.arg2 = retry ? 1 : 0;
        handler.sendMessageDelayed("VitaManagerImpl#fireCheckUpdateMsg", message, delay);
    }

    @Override
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        return fileManager.getAllLocalCompInfo();
    }


    /**
     * On an IO thread, takes a snapshot of backup components and installs each through
     * decompressCompOnDemand with perceive type auto. Null entries are skipped and the install
     * results are ignored.
     */
    private void decompressBackupComps() {

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#decompressCompOnDemand", () -> {
            List<IVitaComponent> asyncDecompList = getBackupCompList();
            if (asyncDecompList == null) {
                return;
            }
            Iterator<IVitaComponent> iterator = SafeCollections.iterator(asyncDecompList);
            while (iterator.hasNext()) {
                IVitaComponent compressBackupComp = iterator.next();
                if (compressBackupComp == null) {
                    Logger2.d(TAG, "compressBackupComp is null");
                    continue;
                }
                Logger2.i(TAG, "compressBackupComp comp key: %s", compressBackupComp.uniqueName());
                decompressCompOnDemand(compressBackupComp.uniqueName(), "auto");
            }
        });
    }


    /**
     * Installs all backups on a compute thread, retrying the whole list while backupRetryCount is
     * below MAX_BACKUP_RETRY. For example, failures on attempts 1 and 2 and success on attempt 3
     * leave the count at 2 and give init code 1. Five failures give code 2, and a thrown exception
     * ends the loop at once.
     */
    private void applyBootBackup() {
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "VitaManagerImpl#processBootBackup", new Runnable() {

            @Override
            public void run() {
                boolean backupSuccess = false;
                try {
                    // Each pass fetches a fresh snapshot, so a retry sees backups added since the
                    // previous attempt.
                    while (backupRetryCount < MAX_BACKUP_RETRY) {
                        Logger2.i(TAG, "Start apply backup component");
                        long startTimeMillis = SystemClock.elapsedRealtime();
                        backupSuccess = applyBackupComps(getBackupCompList());
                        if (!backupSuccess) {
                            backupRetryCount++;
                            VitaContext.getModuleProvider().getErrorTracker().report(30);
                            Logger2.e(TAG, "Apply backup component failure, retry apply: %d", backupRetryCount);
                        } else {
                            Logger2.i(TAG, "Apply backup component success. cost: %d", SystemClock.elapsedRealtime() - startTimeMillis);
                            break;
                        }
                    }
                } catch (Throwable e) {
                    VitaContext.getModuleProvider().getErrorTracker().report(30);
                    Logger2.e(TAG, "Fail to backup component: ", SafeCollections.getMessage(e));
                } finally {
                    backupFinished = true;
                    notifyVitaInit(backupSuccess ? INIT_CODE_SUCCESS : 2);
                    scheduleUpdateCheckOnInit();
                    scheduleStorageReport(true);
                }
            }

        });
    }

    /**
     * Runs at most about once per day: 86400000 ms is 24 hours, counted from the time stored under
     * store_space_report_time. That time defaults to 0, so the first call always passes. The delay
     * flag picks 5000 ms or 0 before the task starts.
     */
    private void scheduleStorageReport(boolean delay) {
        IVitaMMKV mmkv = fileManager.getMmkv();
        final long lastReportTimeMs = mmkv.getLong("store_space_report_time", 0);
        boolean shouldExec = System.currentTimeMillis() - lastReportTimeMs > 86400000L;
        Logger2.d(TAG, "shouldExec=%b", shouldExec);

        if (!shouldExec) {
            return;
        }

        // In background the task returns before writing the timestamp, so a later call tries
        // again; an exception from flushCache is only logged and still falls through to record the
        // time.
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "VitaManagerImpl#checkShouldExec", () -> {
            try {
                if (VitaContext.getModuleProvider().getForeground().isBackground()) {
                    Logger2.i(TAG, "app background, skip clean root dirs async");
                    return;
                }

                fileManager.flushCache();

            } catch (Throwable e) {
                Logger2.e(TAG, "report disk usage error", e);
            }
            fileManager.getMmkv().putLong("store_space_report_time", System.currentTimeMillis()).commit();
        }, delay ? 5000L : 0L);

    }

    private void notifyVitaInit(int code) {
        notifyVitaInitWithReason(code, "");
    }

    /**
     * Each holder picks its thread. An explicit looper wins and gets a new handler; otherwise
     * postToMain uses the main handler; otherwise the listener runs inline on the notifying
     * thread, which for boot backup is the compute thread. Callback time is measured and logged
     * per listener.
     */
    private void notifyVitaInitWithReason(final int code, String reason) {
        Iterator<InitListenerHolder> iterator = SafeCollections.iterator(initListeners);
        while (iterator.hasNext()) {
            final InitListenerHolder holder = iterator.next();
            Runnable runnable = () -> {
                final long startCbTime = SystemClock.uptimeMillis();
                holder.listener.onVitaInit(code, reason);
                Logger2.i(TAG, "onVitaInit for initCode: %d cost: %dms", code, SystemClock.uptimeMillis() - startCbTime);
            };
            if (holder.looper != null) {
                ThreadPool.getInstance().newHandler(ThreadBiz.BS, holder.looper).post("VitaManagerImpl#invokeInitListener", runnable);
            } else if (holder.postToMain) {
                handler.post("VitaManagerImpl#invokeInitListener", runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * In processes not started by the user, adds a random scatter of 0 to bound minus 1 ms to
     * checkUpdateDelayMs, with the bound read from vita_auto_update_scatter. For example, bound
     * 5000 and a draw of 1200 turn 10000 ms into 11200 ms. A non-numeric value is logged and
     * leaves the delay unchanged, and 0 or a negative bound adds nothing.
     */
    private void scheduleUpdateCheckOnInit() {
        boolean needScatter = !VitaContext.getVitaProvider().isProcessStartByUser();
        if (needScatter) {
            try {
                IConfigCenter configCenter = VitaContext.getConfigCenter();
                String scatterTimeoutStr = configCenter.getExpValue("vita_auto_update_scatter", "0");
                int scatterBound = Integer.parseInt(scatterTimeoutStr);
                if (scatterBound > 0) {
                    Random random = new Random();
                    int scatterInMills = random.nextInt(scatterBound);
                    checkUpdateDelayMs += scatterInMills;
                }
            } catch (Exception e) {
                Logger2.e(TAG, "checkUpdateWhenInit, fail to obtain scatter bound!", e);
            }
        }

        // Called with retry true, so even with backupFinished set it does not fire onReady; the
        // ready callback is left to the idle or delayed check below.
        checkUpdateIfAllowed(false, true);
        // On API 23 and later the idle handler runs each time the main queue goes idle. Returning
        // true keeps it registered until isUpdateDue holds; it then checks once and returns false
        // to unregister itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check update once the main thread is idle
            handler.getLooper().getQueue().addIdleHandler(() -> {
                if (!isUpdateDue()) {
                    return true;
                }
                checkUpdateIfAllowed(false, false);
                return false;
            });
        } else {
            // Before API 23 a delayed message is used instead. For example, start at T, delay
            // 10000 and now T+4000 give 6000 ms; if the check is already due, the delay is 0.
            long delayTime = isUpdateDue() ? 0 : startTimeMillis + checkUpdateDelayMs - System.currentTimeMillis();
            scheduleCheckUpdate(delayTime, false, false);
        }
    }

    /**
     * Storage comes first: when space is short, a low-storage clean is requested and no check is
     * rescheduled. With enough space, forceCheck or a finished backup lets the check proceed,
     * marking backupFinished so later checks pass, and onReady fires only when retry is false.
     * Otherwise a check is rescheduled after RETRY_CHECK_DELAY_MS with forceCheck true and the
     * same retry flag, so that attempt proceeds whatever the backup state.
     */
    private void checkUpdateIfAllowed(final boolean forceCheck, final boolean retry) {
        if (!VitaContext.getModuleProvider().getLowStorage().checkStorageEnough()) {
            Logger2.i(TAG, "storage not enough, stop check component update in vita");
            VitaContext.getModuleProvider().getLowStorage().invokeLowStorageClean();
        } else {
            if (forceCheck) {
                VitaContext.getModuleProvider().getErrorTracker().report(17);
            }
            if (forceCheck || backupFinished) {
                backupFinished = true;
                Logger2.i(TAG, "Start checkUpdate Now");
                if (!retry) {
                    VitaContext.getModuleProvider().getReadyCallback().onReady();
                }
            } else {
                // 稍后重试，届时无论备份是否完成都强制检查更新
                scheduleCheckUpdate(RETRY_CHECK_DELAY_MS, true, retry);
                Logger2.i(TAG, "Backup comp has NOT process finish!");
            }
        }
    }

    /**
     * True once more than checkUpdateDelayMs has passed since startTimeMillis; the strict
     * comparison means an elapsed time exactly equal to the delay is not yet due.
     */
    private boolean isUpdateDue() {
        return System.currentTimeMillis() - startTimeMillis > checkUpdateDelayMs;
    }

    /**
     * An empty or null list counts as success. Every component is installed even after a failure,
     * so one bad backup does not stop the rest; the result is false if any install failed.
     */
    private boolean applyBackupComps(List<IVitaComponent> backupList) {
        int size = SafeCollections.size(backupList);
        if (size <= 0) {
            return true;
        }

        boolean allApplied = true;
        Iterator<IVitaComponent> iterator = SafeCollections.iterator(backupList);
        while (iterator.hasNext()) {
            IVitaComponent backup = iterator.next();
            // Each install gets its own monitor, tagged with the component name and perceive type
            // auto.
            if (!VitaContext.getVitaBackup().install(backup, new VitaBackupMonitorImpl(backup.uniqueName(), "auto"))) {
                allApplied = false;
            }
        }

        return allApplied;
    }


    /**
     * @param comp         Mobile Vita Component
     * @param relativePath 相对于组件的路径
     */
    @Deprecated
    @Override
    public String loadResourcePath(IVitaComponent comp, String relativePath) {
        // Passes the component's dirName as the name to the string overload, which applies the
        // path check and the read reporting.
        return loadResourcePath(comp.dirName(), relativePath);
    }

    /**
     * Lookup order: a debugger interception wins outright; otherwise local component info is
     * required. Its absolute files dir is the base unless empty, in which case the repository
     * resolves one, and an empty base gives null. The component's id and version must pass the
     * config matcher. A relative path is checked against the base with getPathAtLevel, and an
     * empty relative path returns the base directory itself.
     */
    public String resolveResourcePath(String componentName, String relativePath) {
        final IVitaDebugger vitaDebugger = getVitaDebugger();
        final String localPath = vitaDebugger.intercept(componentName, relativePath);
        if (!TextUtils.isEmpty(localPath)) {
            return localPath;
        }

        LocalComponentInfo localComponentInfo = VitaContext.getModuleProvider().getLocalComponentRepo().getLocalComp(componentName);

        if (localComponentInfo == null) {
            Logger2.d(TAG, "loadResourcePath compKey: %s, relativePath：%s, localComponentInfo is null",
                componentName, relativePath);
            return null;
        }

        String comBasePath;
        // Without an absolute files dir, the base path comes from fileManager.resolveCompPath.
        if (TextUtils.isEmpty(localComponentInfo.getAbsFilesDir())) {
            comBasePath = fileManager.resolveCompPath(componentName);
        } else {
            comBasePath = localComponentInfo.getAbsFilesDir();
        }

        if (TextUtils.isEmpty(comBasePath)) {
            Logger2.d(TAG, "loadResourcePath compKey: %s relativePath：%s is empty",
                componentName, relativePath);
            return null;
        }

        File file = new File(comBasePath + File.separator + relativePath);
        String pathAtLevel = "";
        // pathAtLevel is computed only for a non-empty relative path, so null and empty both take
        // the base-directory branch below.
        if (!TextUtils.isEmpty(relativePath)) {
            pathAtLevel = VitaUtils.getPathAtLevel(file, new File(comBasePath));
        }

        // Checked before any visit is recorded, so a rejected version records nothing and returns
        // null.
        if (!VitaContext.getModuleProvider().getConfigMatcher().matchesPair(localComponentInfo.getCompId(), localComponentInfo.getCompVersion())) {
            Logger2.d(TAG, "loadResourcePath version control invalid");
            return null;
        }

        Logger2.d(TAG, "loadResourcePath compKey: %s path：%s", componentName, comBasePath);
        // With a non-empty pathAtLevel, a regular file is recorded as visited and its absolute
        // path returned; a directory or missing file is logged and gives null.
        if (!TextUtils.isEmpty(pathAtLevel)) {
            if (file.isFile() || (TextUtils.isEmpty(relativePath))) {
                CompIndexHelper.getInstance().reportResourceInfo(componentName, relativePath);
                CompResourceVisitHelper.getInstance().updateVisitData(componentName, relativePath);
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
            Logger2.d(TAG, "loadResourcePath compKey: %s relativePath：%s is not file", componentName, relativePath);
        } else {
            if (TextUtils.isEmpty(relativePath)) {
                CompIndexHelper.getInstance().reportResourceInfo(componentName, relativePath);
                CompResourceVisitHelper.getInstance().updateVisitData(componentName, relativePath);
            }
            return comBasePath;
        }

        return null;
    }


    /**
     * Debugger directories take precedence and are wrapped as DirVitaComp without reading the
     * repository. Otherwise the component manager supplies a readable component, access is
     * reported when the AB switches allow it, and a found component is returned wrapped in
     * TrackingVitaComp. An empty name or a missing component gives null.
     */
    @Override
    public VitaComp loadCompSync(String componentName) {
        if (TextUtils.isEmpty(componentName)) {
            return null;
        }
        final IVitaDebugger vitaDebugger = getVitaDebugger();
        final String dir = vitaDebugger.getComponentDir(componentName);
        if (!TextUtils.isEmpty(dir)) {
            return new DirVitaComp(
                componentName,
                vitaDebugger.getVersion(componentName),
                vitaDebugger.getCompInstallTime(componentName),
                new File(dir)
            );
        }

        ComponentManager componentManager = VitaContext.getFileSystem().getComponentManager(componentName);
        ComponentReadMonitor monitor = new ComponentReadMonitor(91126L);
        final DirectoryVitaComp directoryVitaComp = componentManager.getReadableComponent(monitor, 0, true, true);
        if (AbTestUtils.isVisitEnabled()) {
            VitaContext.getModuleProvider().getAccessRecorder().notifyCompChanged(componentName, directoryVitaComp != null, -1);
        }
        if (directoryVitaComp != null) {
            if (AbTestUtils.isAccessRecorderEnabled()) {
                VitaContext.getModuleProvider().getAccessRecorder().notifyCompAccessed(CompVersionBuilder.ofCompIdVersion(directoryVitaComp.getCompId(), directoryVitaComp.getVersion()));
            }
            return new TrackingVitaComp(directoryVitaComp);
        }
        return null;
    }

    /**
     * Returns true and sends an invalidPath report when the path starts with ../ or contains /../,
     * for example ../a.js or img/../../x. A null path, or a form such as a/.. that matches neither
     * pattern, returns false. The reported compId is empty when the name is null.
     */
    private boolean rejectInvalidRelativePath(String componentName, String relativePath) {
        if (relativePath == null) {
            return false;
        }

        if (!relativePath.startsWith("../") && !relativePath.contains("/../")) {
            return false;
        }

        Logger2.d(TAG, "reportInvalidPach compKey: %s relativePath：%s is invalid", componentName, relativePath);
        // 上报"invalidPath"
        ReportUtil.report("invalidPath",
            ConcurrentMapBuilder.of("compId", componentName == null ? "" : CompIdUtils.getCompId(componentName)).build(),
            ConcurrentMapBuilder.of("relativePath", relativePath).build(),
            null, null);

        return true;
    }

    /**
     * Resolution is synchronous. The first-hit callback is queued on an IO thread with the
     * resolved path, which may be null, and the read result is reported before returning.
     */
    @Override
    public String loadResourcePath(String componentName, String relativePath) {
        if (rejectInvalidRelativePath(componentName, relativePath)) {
            return null;
        }

        String resPath = resolveResourcePath(componentName, relativePath);
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#loadResourcePath:compFirstHitProcess", () -> {
            compFirstHitProcess(componentName, resPath, relativePath);
        });

        // 输出组件被调用的路径，以及是否调用成功
        ReadMonitor.reportReadResult(componentName, relativePath, resPath);

        return resPath;
    }

    @Override
    public VitaUriLoader.Builder uriLoadBuilder() {
        return VitaContext.getModuleProvider().getUriLoader().builder();
    }

    @Override
    public void compFirstHitProcess(String componentName, String resPath, String relativePath) {
        VitaContext.getModuleProvider().getFirstHitListener().onCompHit(componentName, resPath, relativePath);
    }

    /**
     * Debugger directory first. Otherwise a null relative path makes loadResourcePath return the
     * component's base directory, provided the version passes the matcher.
     */
    @Override
    public String getComponentDir(String componentName) {
        String ret = getVitaDebugger().getComponentDir(componentName);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        return loadResourcePath(componentName, (String) null);
    }

    /**
     * Returns null rather than an empty array when the name is empty or the repository has no
     * files for it.
     */
    @Override
    public String[] getComponentFiles(String componentName) throws IOException {
        if (TextUtils.isEmpty(componentName)) {
            return null;
        }

        Set<String> compFileSet = fileManager.getCompFileSet(componentName);
        if (compFileSet != null && compFileSet.size() != 0) {
            return compFileSet.toArray(new String[compFileSet.size()]);
        } else {
            return null;
        }
    }


    /**
     * Always returns an object, even for an empty id. backupType 2 maps to flat, 0, 1 and 3 to
     * compressed, and anything else to invalid. Validity needs a backup version accepted by the
     * config matcher, so a component without a backup is never marked valid here. Each non-empty
     * call sends a queryProperty report.
     */
    @Override
    public ComponentData getBackupCompInfo(String compId) {
        ComponentData componentData = new ComponentData();
        if (TextUtils.isEmpty(compId)) {
            Logger2.d(TAG, "backupResourceEffectiveness compId is empty");
            return componentData;
        }
        componentData.setCompName(compId);
        IVitaComponent vitaComponent = SafeCollections.get(getBackupCompMap(), compId);
        if (vitaComponent != null) {
            componentData.setBackup(true);
            int backupType = vitaComponent.backupType();
            if (backupType == 2) {
                componentData.setBackupType(ComponentData.BackupType.TYPE_FLAT.getValue());
            } else if (backupType == 0 || backupType == 1 || backupType == 3) {
                componentData.setBackupType(ComponentData.BackupType.TYPE_COMPRESS.getValue());
            } else {
                componentData.setBackupType(ComponentData.BackupType.TYPE_INVALID.getValue());
            }
        }
        final ConfigMatcher configMatcher = VitaContext.getModuleProvider().getConfigMatcher();
        String backupCompVersion = getBackupCompVersion(compId);
        if (backupCompVersion != null
            && configMatcher.matchesPair(compId, backupCompVersion)) {
            componentData.setCompValid(true);
        }

        Map<String, String> customParams = new HashMap<>();
        SafeCollections.put(customParams, "componentName", compId);
        SafeCollections.put(customParams, "isValid", componentData.isCompValid() + "");
        SafeCollections.put(customParams, "buildinType", componentData.getBackupType() + "");

        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "type", "queryProperty");
        ReportUtil.reportBackupComponentDecompress(tags, customParams);

        return componentData;
    }

    /**
     * Null for an empty key or for a component without a backup entry.
     */
    private String getBackupCompVersion(String compKey) {
        if (TextUtils.isEmpty(compKey)) {
            Logger2.d(TAG, "getBackupCompVersion compKey is empty");
            return null;
        }
        IVitaComponent vitaComponent = SafeCollections.get(getBackupCompMap(), compKey);
        if (vitaComponent != null) {
            return vitaComponent.version();
        }
        return null;
    }

    /**
     * A component without a backup returns true, since there is nothing to install. Otherwise the
     * install result is returned, and only a successful install updates the component index with
     * the backup's dir name and version.
     */
    @Override
    public boolean decompressCompOnDemand(String componentName, String perceiveType) {
        IVitaComponent vitaComponent = VitaContext.getVitaBackup().getComponent(componentName);
        if (vitaComponent == null) {
            Logger2.e(TAG, "comp is not backup, compId: %s", componentName);
            return true;
        }

        boolean decompResult = VitaContext.getVitaBackup().install(vitaComponent, new VitaBackupMonitorImpl(componentName, perceiveType));
        if (decompResult) {
            CompIndexHelper.getInstance().upgradeCompIndex(vitaComponent.dirName(), componentName, vitaComponent.version());
        }

        return decompResult;
    }

    /**
     * Returns null for a parent-directory path and an empty list for an empty path. Otherwise it
     * returns every backup component id whose resource list contains the path with one leading
     * slash removed; for example, /js/a.js matches an entry listing js/a.js. Entries with empty
     * ids or empty lists are skipped.
     */
    @Override
    public List<String> getCompIdBySourcePath(String resourcePath) {
        if (rejectInvalidRelativePath("", resourcePath)) {
            return null;
        }

        List<String> compIds = new ArrayList<>();
        if (TextUtils.isEmpty(resourcePath)) {
            Logger2.d(TAG, "getCompIdByResourcePath resourcePath is empty");
            return compIds;
        }

        final String path = normalizeSourcePath(resourcePath);
        for (Map.Entry<String, List<String>> entry : VitaContext.getVitaBackup().getBackupCompResourcesMap().entrySet()) {
            if (entry == null) {
                Logger2.d(TAG, "getCompIdByResourcePath entry is null");
                continue;
            }

            String compId = entry.getKey();
            List<String> value = entry.getValue();
            if (TextUtils.isEmpty(compId) || value == null || value.isEmpty()) {
                Logger2.d(TAG, "getCompIdByResourcePath compId：%s values: %s", compId, value);
                continue;
            }

            if (value.contains(path)) {
                Logger2.d(TAG, "getCompIdByResourcePath contains：%s", path);
                compIds.add(compId);
            }

        }
        return compIds;
    }

    /**
     * 去掉开头的 '/'
     */
    private String normalizeSourcePath(String resourcePath) {
        // For example, /a/b becomes a/b, while a lone / stays / because its length is not above 1;
        // paths without a leading slash come back unchanged.
        if (TextUtils.isEmpty(resourcePath)) {
            return resourcePath;
        }
        return resourcePath.startsWith("/") && SafeCollections.length(resourcePath) > 1 ? SafeIndexUtils.safeSubstring(resourcePath, 1) : resourcePath;
    }

    /**
     * Needs both arguments and a valid backup. For a component in the backup resources map, a
     * local install is read from disk when the backup is not flat or isOlderVersion(local, backup)
     * is true. A flat backup gets the bundled asset URL when there is no local install and no
     * decompression yet, or when local and backup versions match; other cases return null.
     * Components outside that map use loadResourcePath.
     */
    @Override
    public String loadBackupResourceContainAsset(String compKey, String relativePath) {
        if (TextUtils.isEmpty(compKey) || TextUtils.isEmpty(relativePath)) {
            Logger2.d(TAG, "loadBackupResourceContainAsset compKey: %s relativePath: %s is empty", compKey, relativePath);
            return null;
        }

        ComponentData componentData = getBackupCompInfo(compKey);
        if (componentData.isCompValid() == false) {
            Logger2.d(TAG, "loadBackupResourceContainAsset component is invalid : %s", componentData.toString());
            return null;
        }

        Logger2.d(TAG, "loadResourceContainAsset compKey: %s relativePath: %s", compKey, relativePath);

        if (VitaContext.getVitaBackup().getBackupCompResourcesMap().containsKey(compKey)) {
            LocalComponentInfo localComponentInfo = fileManager.getLocalCompInfo(compKey);
            IVitaComponent vitaComponent = SafeCollections.get(getBackupCompMap(), compKey);
            Logger2.d(TAG, "loadBackupResourceContainAsset localComponentInfo: %s vitaComponent: %s", localComponentInfo, vitaComponent);
            if (localComponentInfo == null && vitaComponent == null) {
                return null;
            }
            if (localComponentInfo != null && vitaComponent != null
                && (vitaComponent.backupType() != 2
                || VitaUtils.isOlderVersion(localComponentInfo.version, vitaComponent.version()))) {
                Logger2.d(TAG, "loadBackupResourceContainAsset local larger,  compKey: %s", compKey);
                return loadResourcePath(compKey, relativePath);
            }

            // localComponentInfo = null 并且没解压
            if (localComponentInfo == null
                && !DecompressTaskManager.isDecompressed(compKey)
                && vitaComponent.backupType() == 2) {
                Logger2.d(TAG, "localComponentInfo is null,  compKey: %s", compKey);
                return buildAssetFallbackUrl(compKey, relativePath);
            }

            if (localComponentInfo != null && vitaComponent != null
                && VitaUtils.isSameVersion(localComponentInfo.version, vitaComponent.version())
                && vitaComponent.backupType() == 2) {
                Logger2.d(TAG, "vitaComponent is larger,  compKey: %s", compKey);
                return buildAssetFallbackUrl(compKey, relativePath);
            }

            return null;
        }

        return loadResourcePath(compKey, relativePath);
    }

    /**
     * An empty relative path gives null. getCompIdBySourcePath runs on every call, but its result
     * is used only for the fixed web component key. For that key, the first non-empty matching
     * backup id replaces the key, or a plain path lookup is done when none match. Invalid
     * components and backups of invalid type give null, and components without a backup load
     * directly.
     */
    @Override
    public String loadResourceContainAsset(String componentName, String relativePath, boolean synchronize) {
        Logger2.d(TAG, "loadResourceContainAsset componentKey: %s relativePath: %s isSync: %b", componentName, relativePath, synchronize);
        if (TextUtils.isEmpty(relativePath)) {
            Logger2.d(TAG, "loadResourceContainAsset relativePath is empty");
            return null;
        }

        String componentKey = componentName;
        List<String> compIds = getCompIdBySourcePath(relativePath);
        if (TextUtils.equals(componentKey, "com.valdanor.pinduoduo.web")) {
            if (compIds == null || compIds.isEmpty()) {
                Logger2.i(TAG, "loadResourceContainAsset compIds: %s", compIds);
                return loadResourcePath(componentKey, relativePath);
            }
            //选取第一个非空作为validCompKey
            componentKey = pickValidCompId(compIds);
        }

        if (TextUtils.isEmpty(componentKey)) {
            Logger2.d(TAG, "loadResourceContainAsset validCompId is empty");
            return null;
        }

        ComponentData componentData = getBackupCompInfo(componentKey);
        Logger2.d(TAG, "loadResourceContainAsset componentData: %s", componentData);
        // The null check on componentData never triggers here, since getBackupCompInfo always
        // returns an object.
        if (componentData == null || componentData.isCompValid() == false
            || (componentData.isBackup() && componentData.getBackupType() == ComponentData.BackupType.TYPE_INVALID.getValue())) {
            return null;
        }

        if (!componentData.isBackup()) {
            return loadResourcePath(componentKey, relativePath);
        }

        // 不再判断 & 解压
        if (componentData.getBackupType() == ComponentData.BackupType.TYPE_FLAT.getValue()) {
            return loadBackupResourceContainAsset(componentKey, relativePath);
        }

        // 同步加载资源
        if (synchronize) {
            // Synchronous mode decompresses on the calling thread before the lookup, so the lookup
            // sees the finished install.
            decompressCompOnDemand(componentKey, "manual_sync");
            String path = loadResourcePath(componentKey, relativePath);
            reportBackupFileResolved(SafeCollections.get(getBackupCompMap(), componentKey), componentKey, relativePath, path);
            return path;
        }

        // 异步加载资源
        final String asyncCompKey = componentKey;
        // Asynchronous mode queues decompression on an IO thread and looks up the path right away
        // without waiting for it.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#decompressCompOnDemand2", () ->
            decompressCompOnDemand(asyncCompKey, "manual_async")
        );

        String fileUrl = loadResourcePath(componentKey, relativePath);
        reportBackupFileResolved(SafeCollections.get(getBackupCompMap(), componentKey), componentKey, relativePath, fileUrl);
        return fileUrl;
    }

    /**
     * Returns the first non-empty id in list order, or null when none is non-empty.
     */
    private String pickValidCompId(List<String> compIds) {
        Iterator<String> iterator = SafeCollections.iterator(compIds);
        while (iterator.hasNext()) {
            String compId = iterator.next();
            if (TextUtils.isEmpty(compId)) {
                Logger2.d(TAG, "getValidCompId compId is empty");
                continue;
            } else {
                return compId;
            }
        }
        return null;
    }

    private String buildAssetFallbackUrl(String compKey, String relativePath) {
        String file = "file:///android_asset/component" + File.separator
            + compKey + File.separator
            + normalizeSourcePath(relativePath);

        Map<String, String> customParams = new HashMap<>();
        SafeCollections.put(customParams, "componentName", compKey);
        SafeCollections.put(customParams, "relativePath", relativePath);
        SafeCollections.put(customParams, "loadResource", "flat");
        SafeCollections.put(customParams, "fileUrl", file);

        Map<String, String> tags = new HashMap<>();
        SafeCollections.put(tags, "type", "getBuildinFlatComponentFile");
        ReportUtil.reportBackupComponentDecompress(tags, customParams);
        return file;
    }

    /**
     * Skipped when there is no backup. The type tag is set only for the flat or compressed values
     * of BackupType, so any other type reports with an empty tag map.
     */
    private void reportBackupFileResolved(IVitaComponent vitaComponent, String compKey, String relativePath, String resFilePath) {
        if (vitaComponent == null) {
            return;
        }

        Map<String, String> customParams = new HashMap<>();
        SafeCollections.put(customParams, "componentName", compKey);
        SafeCollections.put(customParams, "relativePath", relativePath);
        SafeCollections.put(customParams, "fileUrl", resFilePath);

        Map<String, String> tags = new HashMap<>();
        if (vitaComponent.backupType() == ComponentData.BackupType.TYPE_FLAT.getValue()) {
            SafeCollections.put(tags, "type", "getBuildinFlatComponentFile");
        } else if (vitaComponent.backupType() == ComponentData.BackupType.TYPE_COMPRESS.getValue()) {
            SafeCollections.put(tags, "type", "getBuildinZipComponentFile");

        }
        ReportUtil.reportBackupComponentDecompress(tags, customParams);
    }


    /**
     * Block and unblock calls, for real and fake components, only forward their arguments to
     * VersionBlockHelper and return its results.
     */
    @Override
    public boolean blockComponent(String compKey, String version) {
        return VersionBlockHelper.get().blockComponent(compKey, version);
    }

    @Override
    public boolean unblockComponent(String compKey) {
        return VersionBlockHelper.get().unblockComponent(compKey);
    }

    @Override
    public boolean blockFakeComponent(String compKey, String version) {
        return VersionBlockHelper.get().blockFakeComponent(compKey, version);
    }

    @Override
    public boolean unblockFakeComponent(String compKey) {
        return VersionBlockHelper.get().unblockFakeComponent(compKey);
    }

    @Override
    public boolean isBlock(String compKey, String version) {
        return VersionBlockHelper.get().isComponentBlocked(compKey, version);
    }

    @Override
    public String getFakeComponentVersion(String compKey) {
        return VersionBlockHelper.get().getFakeComponentVersion(compKey);
    }


    /**
     * A non-positive target size, or the ab_vita_clean_comp_5890 switch turned off (default on),
     * finishes at once with null. The rest runs on an IO thread, where the candidates are the
     * components that have daily usage statistics.
     */
    @Override
    public void cleanComponents(int desiredSizeMin, CleanListener listener) {
        Logger2.i(TAG, "enter cleanComponents, size is %d", desiredSizeMin);
        boolean cleanEnable = AbTestManager.getAbTest().isFlowControl("ab_vita_clean_comp_5890", true);
        if (desiredSizeMin <= 0 || !cleanEnable) {
            Logger2.i(TAG, "size is invalid or ab is off, size is %d, ab is %b", desiredSizeMin, cleanEnable);
            listener.onFinish(null);
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#cleanComponents2", () -> {
            Logger2.i(TAG, "do cleanComponents");

            DiskSpaceMonitor.DiskSizeStats stats = new DiskSpaceMonitor.DiskSizeStats();
            LocalCompRepository vitaFileManager = VitaContext.getVitaFileManager();
            if (vitaFileManager == null) {
                return;
            }

            // Fills stats before cleaning, so the pre-clean incDirSize is available for the
            // remaining-size figure passed at the end.
            vitaFileManager.computeStorageUsage(stats);

            Logger2.i(TAG, "before clean: incDirSize is %d", stats.incDirSize);

            long deletedTotalSize = 0;
            Map<String, CompDailyUsageStatisticsInfo> compDailyUsageStatisticsInfos = CompResourceVisitHelper.getInstance().getMapCompDailyUsageStatisticsInfos();
            if (compDailyUsageStatisticsInfos == null || compDailyUsageStatisticsInfos.isEmpty()) {
                Logger2.e(TAG, "compDailyUsageStatisticsInfos is null or empty");
                // An empty or null statistics map finishes with null before any config is read.
                listener.onFinish(null);
                return;
            }

            IConfigCenter configCenter = VitaContext.getConfigCenter();
            String expConfigStr = "{}";
            if (configCenter != null) {
                expConfigStr = configCenter.getConfiguration("component.auto_comp_clean_config", "{}");
            }
            // Expected config is an object whose cleanCompPrefixList array holds key prefixes. A
            // parse error keeps whatever prefixes were read before it, and a missing array leaves
            // the list empty, which filters every component out below.
            List<String> cleanCompPrefixList = new ArrayList<>();
            try {
                JSONObject expConfigJObj = new JSONObject(expConfigStr);
                JSONArray ignoreList = expConfigJObj.optJSONArray("cleanCompPrefixList");
                if (ignoreList != null) {
                    for (int i = 0; i < ignoreList.length(); i++) {
                        cleanCompPrefixList.add(ignoreList.getString(i));
                    }
                }
            } catch (Exception e) {
                Logger2.e(TAG, "parse config error", e);
            }

            // 只保留匹配 cleanCompPrefixList 前缀的组件
            Iterator<Map.Entry<String, CompDailyUsageStatisticsInfo>> iterator = compDailyUsageStatisticsInfos.entrySet().iterator();
            // Removes entries with a null key or value, and keys matching no non-empty prefix,
            // from the returned map in place. For example, prefixes [a.] keep a.x and drop b.y.
            while (iterator.hasNext()) {
                Map.Entry<String, CompDailyUsageStatisticsInfo> entry = iterator.next();
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    iterator.remove();
                    continue;
                }
                String key = entry.getKey();
                boolean isMatch = false;
                Iterator<String> prefixIterator = SafeCollections.iterator(cleanCompPrefixList);
                while (prefixIterator.hasNext()) {
                    String prefix = prefixIterator.next();
                    if (!TextUtils.isEmpty(prefix) && key.startsWith(prefix)) {
                        isMatch = true;
                        break;
                    }
                }
                if (!isMatch) {
                    iterator.remove();
                }
            }

            if (compDailyUsageStatisticsInfos.isEmpty()) {
                Logger2.i(TAG, "after do cleanCompPrefixList, compDailyUsageStatisticsInfos is empty");
                listener.onFinish(null);
                return;
            }

            // 按照统计数据做排序
            List<Map.Entry<String, CompDailyUsageStatisticsInfo>> list = new ArrayList<>(compDailyUsageStatisticsInfos.entrySet());

            // Orders candidates by days descending, then coldCount descending, with nulls last.
            // For example, days 5 sorts before days 3, and at equal days coldCount 7 sorts before
            // coldCount 2.
            Collections.sort(list, (o1, o2) -> {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return 1;
                }
                if (o2 == null) {
                    return -1;
                }

                if (o1.getValue() == null && o2.getValue() == null) {
                    return 0;
                }
                if (o1.getValue() == null) {
                    return 1;
                }
                if (o2.getValue() == null) {
                    return -1;
                }

                // days-降序
                if (o1.getValue().getDays() > o2.getValue().getDays()) {
                    return -1;
                }
                if (o1.getValue().getDays() < o2.getValue().getDays()) {
                    return 1;
                }

                // coldCount-降序
                if (o1.getValue().getColdCount() > o2.getValue().getColdCount()) {
                    return -1;
                }
                if (o1.getValue().getColdCount() < o2.getValue().getColdCount()) {
                    return 1;
                }
                return 0;
            });

            // Cleans in sorted order until the total reported freed size reaches desiredSizeMin;
            // for example, a target of 100 with sizes 60 then 50 stops after the second, at 110.
            // Only components for which execCleanByCompKey reports true are collected and counted,
            // and null pair parts are unboxed through NullUnboxGuard.
            Set<String> cleanCompSet = new HashSet<>();
            Iterator<Map.Entry<String, CompDailyUsageStatisticsInfo>> sortedIterator = SafeCollections.iterator(list);
            while (sortedIterator.hasNext()) {
                Map.Entry<String, CompDailyUsageStatisticsInfo> entry = sortedIterator.next();
                if (entry == null) {
                    continue;
                }
                Pair<Boolean, Long> ret = AutoDownloadCompHelper.get().execCleanByCompKey(entry.getKey(), "manual");
                if (ret != null && NullUnboxGuard.unboxBoolean(ret.first)) {
                    cleanCompSet.add(entry.getKey());

                    deletedTotalSize += NullUnboxGuard.unboxLong(ret.second);
                    Logger2.i(TAG, "remove compid is %s, size is %d", entry.getKey(), ret.second);
                }

                // Checked after every entry, including entries that failed to clean.
                if (deletedTotalSize >= desiredSizeMin) {
                    break;
                }
            }

            // With nothing cleaned, the listener gets null. Otherwise cleanComps gets the set and
            // a pair holding the freed size and the pre-clean incDirSize minus that size.
            if (cleanCompSet.isEmpty()) {
                listener.onFinish(null);
            } else {
                // 执行清理动作
                vitaFileManager.cleanComps(cleanCompSet, listener, new Pair<>(deletedTotalSize, stats.incDirSize - deletedTotalSize));
            }
        });
    }

    @Override
    public String getComponentType(String componentName) {
        // Null when the component has no local info; otherwise its stored type field.
        LocalComponentInfo compInfo = fileManager.getLocalCompInfo(componentName);
        if (compInfo == null) {
            return null;
        }
        return compInfo.type;
    }

    @Override
    public void setLowPower(boolean lowPower) {
        VitaContext.getModuleProvider().getLowPower().setAppLowPower(lowPower);
    }

    /**
     * 组件更新 通知差分文件算法
     *
     * @param compId       组件id
     * @param updateResult 组件更新结果
     * @param extraInfo    透传字段
     */
    public void notifyFileSeparatePatchUpdated(String compId, IFetcherListener.UpdateResult updateResult, String extraInfo) {
        // Does nothing for components without a registered patch. Otherwise, on an IO thread, a
        // successful update not already marked as patching updates the component state. The local
        // version, defaulting to 0.0.0, and the unpack dir are then passed to the patch, whose
        // callback finishes the work.
        final boolean hasFileSeparatePatch = VitaContext.getFileSeparatePatchManager().hasPatch(compId);
        if (!hasFileSeparatePatch) {
            return;
        }

        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "VitaManagerImpl#fileSeparatePatchCompUpdated", () -> {
            ApmTool.reportFileSepPatch(VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_START,
                    compId, updateResult + "", extraInfo, 0);
            LocalComponentInfo localComponentInfo = fileManager.getLocalCompInfo(compId);

            String versionStr = "0.0.0";
            String compUnpackDir = null;
            if (localComponentInfo != null) {
                if (updateResult == IFetcherListener.UpdateResult.SUCCESS && !localComponentInfo.isFileSeparatePatching) {
                    // 更新文件状态
                    VitaContext.getModuleProvider().getLocalComponentRepo().updateComponentState(compId, true, null);
                }

                versionStr = localComponentInfo.version;
                compUnpackDir = fileManager.getResourcePath(localComponentInfo.uniqueName, localComponentInfo.dirName);
            }

            // A patch missing at this point ends the task after logging, so the callback never
            // runs.
            IFileSeparatePatch fileSeparatePatch = VitaContext.getFileSeparatePatchManager().getPatch(compId);
            if (fileSeparatePatch == null) {
                Logger2.e(TAG, "fileSeparatePatch is null, compId is %s", compId);
                return;
            }

            long startTime = System.currentTimeMillis();
            fileSeparatePatch.onCompUpdated(new IFileSeparatePatch.CompUpdatedInfo(compId, versionStr, compUnpackDir,
                    (result, errorMsg) -> {
                        long costTime = System.currentTimeMillis() - startTime;
                        Logger2.v(TAG, "onCompUpdated cost time is %d", costTime);
                        ApmTool.reportFileSepPatch(result ? VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_SUCCESS
                                        : VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_FAILURE,
                                compId, updateResult + "", errorMsg, costTime);

                        // Non-success update results and failed patch processing leave the data in
                        // place; only FAIL or a false result is logged as an error.
                        if (updateResult != IFetcherListener.UpdateResult.SUCCESS) {
                            if (updateResult == IFetcherListener.UpdateResult.FAIL) {
                                // 异常的不做数据删除
                                Logger2.e(TAG, "updateResult is fail, compId is %s", compId);
                            }
                            return;
                        }

                        if (!result) {
                            // 异常的不做数据删除
                            Logger2.e(TAG, "process result is false, compId is %s, errorMsg is %s", compId, errorMsg);
                            return;
                        }

                        // Only when both the update and the patch succeed is the state updated and
                        // the old data removed. The removal is submitted to FsOperationExecutor
                        // under compId rather than run inline.
                        if (localComponentInfo != null) {
                            //更新成功，不再提供文件系统服务
                            VitaContext.getModuleProvider().getLocalComponentRepo().updateComponentState(compId, false, true);

                            // 删除组件旧数据
                            final FsOperationExecutor executor = FsOperationExecutor.get();
                            executor.submit(() -> {
                                fileManager.removeComp(compId);
                            }, compId);
                        }

                        Logger2.i(TAG, "fileSeparatePatchCompUpdated success, compId is %s", compId);
                    }, updateResult, extraInfo));
        });
    }

    /**
     * Gated by ab_vita_set_immediatedownload_6030, off by default; when enabled, the same flag
     * goes to both the component callback and the update manager.
     */
    @Override
    public void setImmediateDownload(String componentKey, boolean isImmediate) {
        boolean enable = AbTestManager.getAbTest().isFlowControl("ab_vita_set_immediatedownload_6030", false);
        if (!enable) {
            return;
        }
        VitaContext.getModuleProvider().getComponentCallback().onComponentUpdated(componentKey, isImmediate);
        VitaContext.getModuleProvider().getUpdateManager().setComponentEnabled(componentKey, isImmediate);
    }

    /**
     * Dispatch target for one init listener: in notifyVitaInitWithReason a non-null looper takes
     * precedence over postToMain.
     */
    private static class InitListenerHolder {
        OnVitaInitListener listener;
        Looper looper;
        boolean postToMain;

        InitListenerHolder(OnVitaInitListener listener, Looper looper, boolean postToMain) {
            this.listener = listener;
            this.looper = looper;
            this.postToMain = postToMain;
        }
    }

    /**
     * Holds the manager weakly, so a pending message does not keep it reachable, and a cleared
     * reference drops the message. arg1 and arg2 carry forceCheck and retry back into
     * checkUpdateIfAllowed.
     */
    private static class CheckUpdateHandler implements PddHandler.HandleCallback {
        private final WeakReference<VitaManagerImpl> owner;

        private CheckUpdateHandler(VitaManagerImpl vitaManager) {
            owner = new WeakReference<>(vitaManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_UPDATE) {
                final VitaManagerImpl vitaManager = owner.get();
                if (vitaManager != null) {
                    vitaManager.checkUpdateIfAllowed(msg.arg1 == SENTINEL_ONE, msg.arg2 == SENTINEL_ONE);
                }
            }
        }
    }
}
