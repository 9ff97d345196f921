/*
 * Watches Activities, Fragments, fragment Views and ViewModel watchers for leaks after they are
 * destroyed, then dumps a heap snapshot, uploads it and reports the result. Lifecycle callbacks
 * feed objects into watch and unwatch, which post to a handler whose looper comes from a leak
 * HandlerThread. That handler's looper runs the self-rescheduling detectTask, which checks every
 * RefWatcher and may post dumpTask, repairTask and checkUploadTask. checkUploadTask posts
 * uploadTask, which branches on the file type parsed from the hprof name. start must run first,
 * because it sets config, appState, handler and the ignored class names that every other path
 * reads.
 */
package com.valdanor.pinduoduo.apm.leak;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.basiccomponent.memorydump.HprofDumper;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.SystemUtils;
import com.valdanor.pinduoduo.apm.common.interfaces.ActivityLifecycleCallback;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.FileUploader;
import com.valdanor.pinduoduo.apm.common.upload.ReportUploader;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.BaseReportInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ReportType2;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.ReportOtherDataUtil;
import com.valdanor.pinduoduo.apm.leak.cleanup.LeakCleaner;
import com.valdanor.pinduoduo.apm.leak.config.LeakExtraProvider;
import com.valdanor.pinduoduo.apm.leak.config.LeakFilter;
import com.valdanor.pinduoduo.apm.leak.config.LeakMonitorConfig;
import com.valdanor.pinduoduo.apm.leak.config.LeakStatsListener;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance per process, reached through getInstance; the constructor fixes the debug mode
 * and the strategy for the instance's whole life.
 */
public final class LeakDetector {
    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile LeakDetector instance;
    /**
     * Assigned in start before its gates run; the upload, view and ViewModel paths read it.
     */
    LeakMonitorConfig config;
    /**
     * Starts at 90 s; start replaces it with the configured leak timeout. It is package-private,
     * so classes in the same package can read it.
     */
    long watchDelayMs = 90000L;
    /**
     * Every add, remove and clear on this list runs inside a Runnable posted to handler, so one
     * looper thread orders all mutations.
     */
    private List<RefWatcher> watchers = new ArrayList();
    /**
     * Rebuilt by each dumpTask that gets past its activity-count check; the upload callback reads
     * it to name the leaked targets of that dump.
     */
    List<RefWatcher> leakedWatchers = new ArrayList();
    /**
     * collectExtraInfo locks on this set and copies it before calling any provider.
     */
    private Set<LeakExtraProvider> extraInfoProviders = new HashSet();
    /**
     * Exact fully qualified class names whose instances are never watched; loadBlackList replaces
     * it with the config's set.
     */
    private HashSet<String> blackList = new HashSet();
    private ApmEnvironment appState;
    private PddHandler handler;
    /**
     * When true, watch and unwatch hold the target only through a WeakReference while their task
     * waits in the queue.
     */
    private boolean weakRefEnabled = false;
    /**
     * Read from the strategy once in start; the first check in canDumpHprof.
     */
    private boolean goodDevice = false;
    private LeakFilter strategy;
    /**
     * Set to true only when start passes every gate and has posted detectTask.
     */
    private volatile boolean started;
    /**
     * Set at the top of start before any gate, so a second start call returns early even if the
     * first one stopped at a gate.
     */
    private volatile boolean running;
    /**
     * Written from Activity callbacks and read by dumpTask on the handler thread, so volatile
     * makes the new count visible there.
     */
    private volatile int createdActivityCount = 0;
    /**
     * Counts dump failures in a row; the third one clears all watchers and resets the count to 0.
     */
    private int dumpFailCount = 0;
    /**
     * Path returned by HprofFileHelper.save after a successful dump; the upload callback compares
     * it with the uploaded path, then sets it to "".
     */
    private String dumpFilePath;
    /**
     * elapsedRealtime of the last Activity pause, compared on resume.
     */
    private long lastPauseTime;
    /**
     * True when either debug flag was set at construction; detectTask then dumps and checks
     * uploads regardless of foreground state.
     */
    private boolean fastDumpMode;
    private Runnable detectTask = new Runnable() {
        @Override
        public void run() {
            boolean leakFound = false;
            // Uses this iterator's remove, so reclaimed watchers leave the shared list during the
            // loop.
            Iterator iterator = SafeCollections.iterator(LeakDetector.this.watchers);

            while (iterator.hasNext()) {
                RefWatcher watcher = (RefWatcher) iterator.next();
                // The GC time is refreshed before the reclaimed and leak checks, so both judge
                // against the latest value.
                watcher.refreshGcTime();
                if (watcher.isTargetReclaimed()) {
                    iterator.remove();
                } else if (watcher.isTargetLeak()) {
                    leakFound = true;
                    watcher.logFindLeakOnlyFirst();
                }
            }

            // Fast mode posts the dump on any leak in any app state, and posts an upload check on
            // every cycle.
            if (LeakDetector.this.fastDumpMode) {
                if (leakFound && LeakDetector.this.canDumpHprof()) {
                    ApmLogger.info("Papm.Leak.Detector", "post dumpHprofRunnable.");
                    LeakDetector.this.handler.post("LeakDetector#dumpHprof", LeakDetector.this.dumpTask);
                }

                LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.checkUploadTask);
            } else {
                // In normal mode a leak triggers a dump and a repair only while the app is in the
                // foreground.
                if (leakFound && !ApmContext.getInstance().isBackground()) {
                    if (LeakDetector.this.canDumpHprof()) {
                        ApmLogger.info("Papm.Leak.Detector", "post dumpHprofRunnable.");
                        LeakDetector.this.handler.post("LeakDetector#dumpHprof", LeakDetector.this.dumpTask);
                    }

                    if (LeakDetector.this.strategy.needRepair()) {
                        LeakDetector.this.handler.post("LeakDetector#repair", LeakDetector.this.repairTask);
                    }
                }

                // In normal mode uploads are checked only in the background, so the transfer does
                // not run while the user is in the app.
                if (ApmContext.getInstance().isBackground()) {
                    LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.checkUploadTask);
                }
            }

            // The next poll comes 30 s later while anything is watched and 90 s later when nothing
            // is. For example, an empty list after the steps below gives 90000 ms.
            int delay = 30000;
            // No GC seen for over two minutes: watch a fresh object
            if (!LeakDetector.this.watchers.isEmpty() && SystemClock.uptimeMillis() - RefWatcher.sGcTime > 120000L) {
                // Already on the handler thread, so in weak mode the watcher is added directly,
                // skipping watch's running check and its extra post. In both branches only the new
                // RefWatcher tracks the fresh object.
                if (LeakDetector.this.weakRefEnabled) {
                    LeakDetector.this.watchers.add(new RefWatcher(new Object()));
                } else {
                    LeakDetector.this.watch(new Object());
                }
            }

            if (LeakDetector.this.watchers.isEmpty()) delay = 90000;

            // Reposts itself, so after start posts it once this check repeats for the life of the
            // process.
            LeakDetector.this.handler.postDelayed("LeakDetector#leakDetect", LeakDetector.this.detectTask, (long) delay);
            ApmLogger.debug("Papm.Leak.Detector", "leak detector pooling check");
        }
    };
    private Runnable checkUploadTask = new Runnable() {
        @Override
        public void run() {
            if (LeakDetector.this.canUploadHprof()) {
                ApmLogger.info("Papm.Leak.Detector", "check2UploadRunnable canUploadHprof.");
                // Removing any queued upload before posting makes repeated checks collapse into
                // one: checks at 0 s and 3 s give a single upload at 8 s.
                LeakDetector.this.handler.removeCallbacks(LeakDetector.this.uploadTask);
                LeakDetector.this.handler.postDelayed("LeakDetector#uploadHprof", LeakDetector.this.uploadTask, 5000L);
            }

        }
    };
    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            // An empty path means no hprof is waiting, and the whole upload is skipped, including
            // the stored upload time.
            final String filePath = HprofFileHelper.getUploadFilePath();
            ApmLogger.info("Papm.Leak.Detector", "uploadHprofRunnable filePath \uff1a" + filePath);
            if (!TextUtils.isEmpty(filePath)) {
                final File file = new File(filePath);
                final long size = file.length();
                final String fileName = file.getName();
                // The type drives the report branches below: 1 for leak dumps, 2 and 3 for the
                // other dump kinds that parse extra fields from the name.
                final int type = HprofTypeParser.parseType(fileName);
                long startTime = System.currentTimeMillis();
                final LeakStatsListener leakStatsListener = LeakObserverHolder.getInstance().getObserver();
                // The observer learns type, size and start time before the transfer; its
                // exceptions are caught so a bad observer cannot stop the upload.
                if (leakStatsListener != null) {
                    try {
                        leakStatsListener.onRangeSkipped(type, size, startTime);
                    } catch (Exception e) {
                        ApmLogger.error("Papm.Leak.Detector", "observer startUploadHprof callback error!", e);
                    }
                }

                // The returned string is used as the uploaded file's URL below; an empty result
                // means nothing is reported beyond the observer call.
                String download = FileUploader.uploadFile(filePath, new FileUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String s) {
                        ApmLogger.info("Papm.Leak.Detector", "onstart.");
                    }

                    @Override
                    public void onProgress(long current, long total, String filepath) {
                        ApmLogger.info("Papm.Leak.Detector", "onProgressChange: " + current + "/" + total);
                    }

                    @Override
                    public void onFailure(int code, String message, String filepath, String result) {
                        ApmLogger.info("Papm.Leak.Detector", "onFinish: " + message + ", result: " + result);
                        // Only code 0 leads to the file being deleted; with any other code the
                        // file stays on disk.
                        if (code == 0) {
                            ApmLogger.info("Papm.Leak.Detector", "filepath: " + filepath + " dumpFilePath: " + LeakDetector.this.dumpFilePath);
                            // Only the upload of the latest leak dump passes the leaked targets'
                            // names to the strategy. Clearing dumpFilePath afterwards keeps a
                            // later upload from matching again.
                            if (SafeCollections.isEqual(filepath, LeakDetector.this.dumpFilePath)) {
                                // A set, so watchers with the same target name contribute that
                                // name once.
                                HashSet<String> watcherNameSet = new HashSet();
                                Iterator iterator = SafeCollections.iterator(LeakDetector.this.leakedWatchers);

                                while (iterator.hasNext()) {
                                    RefWatcher watcher = (RefWatcher) iterator.next();
                                    watcherNameSet.add(watcher.getTargetName());
                                }

                                LeakDetector.this.strategy.onRecordCollected(watcherNameSet, result, LeakDetector.this.extraInfoProviders);
                                LeakDetector.this.dumpFilePath = "";
                            }

                            FileUtils.deleteFile(file);
                        }

                    }
                }, true, "application/zip");
                if (!TextUtils.isEmpty(download)) {
                    // Leak dumps smaller than the configured maximum heap size are reported as
                    // MEMORY_LEAK. A type 1 file at or above that size reaches the else branch,
                    // matches neither 2 nor 3, and is not reported.
                    if (type == 1 && size < LeakDetector.this.config.getMaxHeapSize()) {
                        LeakDetector.this.tellLeakServerFileUrl(download);
                    } else {
                        String manualId;
                        if (type == 2) {
                            // Splits the name on "_": for a name a_b_c_d, split[2] is "c" and
                            // split[3] is "d", the id used below.
                            String[] split = SafeCollections.split(fileName, "_");
                            manualId = split[3];
                            // For the fixed id the URL and the third name field go to logPaths;
                            // any other id gets the URL attached to that crash report and passed
                            // to onMessage.
                            if (SafeCollections.isEqual("FixedCrashIdForManualDump", manualId)) {
                                LeakDetector.this.getConfig().logPaths(new String[]{download, split[2]});
                            } else {
                                ApmLogger.info("Papm.Leak.Detector", "tell rhino server rich extra info: " + manualId);
                                Map<String, String> stringStringMap = new HashMap();
                                SafeCollections.put(stringStringMap, "hprof_url", download);
                                ReportUploader.reportUpdate(manualId, ReportType2.CRASH, stringStringMap);

                                try {
                                    LeakDetector.this.config.onMessage(download);
                                } catch (Exception e) {
                                    ApmLogger.error("Papm.Leak.Detector", "uploadOomHprofSuccessCallback error!", e);
                                }
                            }
                        } else if (type == 3) {
                            try {
                                // The third "_" field is parsed as a long and passed with the URL
                                // to onLeakFound; a short name or a bad number is caught and
                                // logged.
                                manualId = fileName.split("_")[2];
                                long limit = SafeLongParser.parseLong(manualId);
                                LeakDetector.this.config.onLeakFound(download, limit);
                            } catch (Exception e) {
                                ApmLogger.error("Papm.Leak.Detector", "uploadMemoryToppedHprofSuccessCallback error!", e);
                            }
                        }
                    }
                }

                if (leakStatsListener != null) {
                    try {
                        long endTime = System.currentTimeMillis();
                        // Success means a non-empty URL, and the duration is end minus start in
                        // wall-clock ms; both are reported whether or not the upload worked.
                        leakStatsListener.onStatsRecordedWithName(type, !TextUtils.isEmpty(download), download, size, endTime, endTime - startTime);
                    } catch (Exception e) {
                        ApmLogger.error("Papm.Leak.Detector", "uploadHprofSuccessCallback error!", e);
                    }
                }

                // Stored after every attempt on a non-empty path; getLastUploadTime reads the same
                // key.
                ApmContext.getInstance().getSharedPreferences().edit().putLong("last_hprof_upload_time", System.currentTimeMillis()).apply();
            }
        }
    };
    private Runnable dumpTask = new Runnable() {
        @Override
        public void run() {
            // No dump until at least the strategy's minimum number of Activities has been created
            // in this process.
            if (LeakDetector.this.createdActivityCount < LeakDetector.this.strategy.getMinCreatedActivityCount()) {
                ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable createdActivityCount: " + LeakDetector.this.createdActivityCount + " , return.");
            } else {
                // Cleared first so the upload callback later sees only the leaks found by this
                // dump.
                LeakDetector.this.leakedWatchers.clear();
                Iterator iterator = SafeCollections.iterator(LeakDetector.this.watchers);

                RefWatcher watcher;
                while (iterator.hasNext()) {
                    watcher = (RefWatcher) iterator.next();
                    if (watcher.isTargetLeak()) {
                        LeakDetector.this.leakedWatchers.add(watcher);
                    }
                }

                if (LeakDetector.this.leakedWatchers.isEmpty()) {
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable leaked ref watchers is empty.");
                } else {
                    // The same millisecond string names the raw file and is passed to
                    // HprofFileHelper.save.
                    final String now = String.valueOf(System.currentTimeMillis());
                    File dumpFile = new File(HprofDirectory.getDir(), now + ".hprof");
                    boolean dumpSuccess = false;
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof start");
                    final long dumpStart = System.currentTimeMillis();
                    LeakStatsListener listener = LeakObserverHolder.getInstance().getObserver();
                    if (listener != null) {
                        try {
                            listener.onStateChanged(1, dumpStart);
                        } catch (Exception e) {
                            ApmLogger.error("Papm.Leak.Detector", "observer startDumpHprof callback error!", e);
                        }
                    }

                    try {
                        // A throw here returns at once: no finish callback, no failure count, and
                        // the watchers stay for the next cycle.
                        dumpSuccess = HprofDumper.dump(HprofDumper.DumperType.DUMPER_TYPE_FORK_WAIT, dumpFile.getAbsolutePath());
                    } catch (Throwable t) {
                        ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof data error: " + t);
                        return;
                    }

                    try {
                        long endTime = System.currentTimeMillis();
                        if (listener != null) {
                            listener.onRangeRecordedWithFlag(1, endTime, endTime - dumpStart, dumpSuccess);
                        }
                    } catch (Exception e) {
                        ApmLogger.error("Papm.Leak.Detector", "observer finishDumpHprof callback error!", e);
                    }

                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable dump hprof finish, res: " + dumpSuccess);
                    // A failed dump deletes the partial file. The first two failures in a row keep
                    // the watchers for a retry; the third clears them. For example, fail, fail,
                    // fail gives counts 1, 2, then 3, which clears all watchers and resets the
                    // count to 0.
                    if (!dumpSuccess) {
                        FileUtils.deleteFile(dumpFile);
                        LeakDetector.this.dumpFailCount++;
                        if (LeakDetector.this.dumpFailCount < 3) return;

                        LeakDetector.this.watchers.clear();
                        LeakDetector.this.dumpFailCount = 0;
                        ApmLogger.error("Papm.Leak.Detector", "dump hprof failed too many times, stop dump!");
                    } else {
                        // On success every watcher is dropped, leaked or not, so the same objects
                        // are not dumped again; the report map is built from the leaked snapshot.
                        LeakDetector.this.watchers.clear();
                        LeakDetector.this.dumpFailCount = 0;
                        Map<String, String> reportMap = LeakDetector.this.buildReportMap(LeakDetector.this.leakedWatchers);
                        HprofParser parser = new HprofParser(dumpFile, reportMap);
                        parser.setType(1);
                        // Kept so the upload callback can tell this dump's file from other hprof
                        // files.
                        LeakDetector.this.dumpFilePath = HprofFileHelper.save(parser, now);
                    }
                }
            }
        }
    };
    private Runnable repairTask = new Runnable() {
        @Override
        public void run() {
            // Gets the live watcher list; since it runs on the same handler, no watch or unwatch
            // task runs at the same time.
            LeakRepairer.getInstance().repair(LeakDetector.this.watchers, LeakDetector.this.config);
        }
    };

    private LeakDetector() {
        // Debug mode from either source selects the strategy, and this choice lasts for the
        // singleton's life.
        this.fastDumpMode = ApmProtocolConfig.getInstance().isDebugMode() || ApmContext.getInstance().getEnvironment().isDebugMode();
        this.strategy = this.fastDumpMode ? new EnabledStrategy() : new DisabledStrategy();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static LeakDetector getInstance() {
        if (instance == null) {
            synchronized (LeakDetector.class) {
                if (instance == null) {
                    instance = new LeakDetector();
                }
            }
        }

        return instance;
    }

    /**
     * 0 when no upload has ever been recorded.
     */
    long getLastUploadTime() {
        return ApmContext.getInstance().getSharedPreferences().getLong("last_hprof_upload_time", 0L);
    }

    /**
     * Checks run in a fixed order, and the first failure logs and returns false: device quality,
     * API level 26 or higher, a user id that is neither empty nor "0", the strategy's dump switch,
     * a 64-bit process, the dump interval, then free storage.
     */
    private boolean canDumpHprof() {
        if (!this.goodDevice) {
            ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not good device return.");
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable sdk version < 26, return.");
            return false;
        } else {
            String userId = this.appState.getUserId();
            if (!TextUtils.isEmpty(userId) && !SafeCollections.isEqual("0", userId)) {
                if (!this.strategy.isDumpHeap()) {
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not needDumpHprof return.");
                    return false;
                } else if (!SystemUtils.is64Bit()) {
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not support 32bit.");
                    return false;
                } else if (!this.strategy.isBeyondDumpInterval()) {
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not beyond dump interval return.");
                    return false;
                } else if (!this.strategy.hasEnoughStorage()) {
                    ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable not has enough storage space return.");
                    return false;
                } else {
                    return true;
                }
            } else {
                ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable userId == 0 return.");
                return false;
            }
        }
    }

    /**
     * Needs a user id that is neither empty nor "0", then the strategy's report switch.
     */
    private boolean canUploadHprof() {
        String userId = this.appState.getUserId();
        if (!TextUtils.isEmpty(userId) && !SafeCollections.isEqual("0", userId)) {
            if (!this.getStrategy().isReportEnabled()) {
                ApmLogger.info("Papm.Leak.Detector", "uploadHprofRunnable not needUploadHprof");
                return false;
            } else {
                return true;
            }
        } else {
            ApmLogger.info("Papm.Leak.Detector", "dumpHprofRunnable userId == 0 return.");
            return false;
        }
    }

    <T> void watch(T object) {
        // Before start, objects are dropped with only a log.
        if (!this.running) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector not running, return.");
        } else {
            if (this.weakRefEnabled) {
                // The queued task holds only a WeakReference, so an object collected before the
                // task runs is skipped in watchReference.
                final WeakReference<T> reference = new WeakReference<>(object);
                this.handler.post("LeakDetector#leakWatch", () -> {
                    this.watchReference(reference);
                });
            } else {
                this.handler.post("LeakDetector#leakWatch", () -> {
                    this.watchObjectDirect(object);
                });
            }

        }
    }

    private void watchReference(final WeakReference<?> reference) {
        Object object = reference.get();
        if (object == null) {
            return;
        }
        ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject: " + object.toString());
        boolean duplicate = false;
        // The blacklist is matched against the exact runtime class name, so subclasses of a listed
        // class are still watched.
        if (this.blackList.contains(object.getClass().getName())) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject in black list, not monitor.");
            return;
        }

        // Duplicates are found by identity (==) against each watcher's current target, so an equal
        // but distinct object is still added.
        Iterator iterator = SafeCollections.iterator(this.watchers);
        while (iterator.hasNext()) {
            RefWatcher watcher = (RefWatcher) iterator.next();
            WeakReference targetRef = watcher.getTarget();
            if (targetRef.get() == object) {
                duplicate = true;
                break;
            }
        }

        if (duplicate) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject duplicate, not monitor.");
            return;
        }

        this.watchers.add(new RefWatcher(object));
    }

    /**
     * The queued lambda has held the object strongly until now, so it is always non-null here.
     */
    private void watchObjectDirect(final Object object) {
        ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject: " + object.toString());
        if (this.blackList.contains(object.getClass().getName())) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject in black list, not monitor.");
            return;
        }

        boolean duplicate = false;

        Iterator iterator = SafeCollections.iterator(this.watchers);
        while (iterator.hasNext()) {
            RefWatcher watcher = (RefWatcher) iterator.next();
            if (watcher.getTarget().get() == object) {
                duplicate = true;
                break;
            }
        }

        if (duplicate) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector watchObject duplicate, not monitor.");
        } else {
            this.watchers.add(new RefWatcher(object));
        }

    }

    <T> void unwatch(T object) {
        // Fragments and Views are unwatched when attached or given a view, so a reused instance is
        // not reported from an earlier destroy.
        if (this.weakRefEnabled) {
            final WeakReference<T> reference = new WeakReference<>(object);
            this.handler.post("LeakDetector#leakUnwatch", () -> {
                this.unwatchReference(reference);
            });
        } else {
            this.handler.post("LeakDetector#leakUnwatch", () -> {
                this.unwatchDirect(object);
            });
        }

    }

    /**
     * If the object is already gone there is nothing to match; detectTask removes such watchers as
     * reclaimed.
     */
    private void unwatchReference(WeakReference<?> reference) {
        Object object = reference.get();
        if (object != null) {
            Iterator refWatcherIterator = SafeCollections.iterator(this.watchers);

            while (refWatcherIterator.hasNext()) {
                RefWatcher watcher = (RefWatcher) refWatcherIterator.next();
                WeakReference targetRef = watcher.getTarget();
                if (targetRef.get() == object) {
                    refWatcherIterator.remove();
                }
            }

        }
    }

    /**
     * Removes every watcher whose target is this exact object, not just the first one.
     */
    private void unwatchDirect(Object object) {
        Iterator refWatcherIterator = SafeCollections.iterator(this.watchers);

        while (refWatcherIterator.hasNext()) {
            RefWatcher watcher = (RefWatcher) refWatcherIterator.next();
            WeakReference targetRef = watcher.getTarget();
            if (targetRef.get() == object) {
                refWatcherIterator.remove();
            }
        }

    }

    /**
     * Registers once from start; it counts created Activities, hooks fragment callbacks per
     * Activity and watches each destroyed Activity.
     */
    private void registerActivityCallbacks() {
        ApmContext.getInstance().addLifecycleListener(new ActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ApmLogger.info("Papm.Leak.Detector", "onActivityCreate: " + activity);
                ++LeakDetector.this.createdActivityCount;
                // Each new Activity gets its own fragment callbacks, so fragments of every
                // Activity are seen.
                LeakDetector.this.registerFragmentCallbacks(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ApmLogger.debug("Papm.Leak.Detector", "onActivityDestroy. name:" + activity);
                getInstance().watch(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Uploads are rechecked only after a pause longer than 30 s: paused at 100000 and
                // resumed at 131000 gives 31000 ms, so the check is posted.
                if (SystemClock.elapsedRealtime() - LeakDetector.this.lastPauseTime > 30000L) {
                    LeakDetector.this.handler.post("LeakDetector#check2Upload", LeakDetector.this.checkUploadTask);
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {
                LeakDetector.this.lastPauseTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop while the app stays in the foreground cancels any pending upload; once
                // the app is backgrounded the upload is left queued.
                if (!ApmContext.getInstance().isBackground()) {
                    ApmLogger.info("Papm.Leak.Detector", "onActivityStopped remove uploadHprofRunnable.");
                    LeakDetector.this.handler.removeCallbacks(LeakDetector.this.uploadTask);
                }

            }
        });
    }

    private void registerFragmentCallbacks(final Activity activity) {
        // FragmentManager.registerFragmentLifecycleCallbacks needs API 26, so framework fragments
        // are tracked only from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FragmentManager.FragmentLifecycleCallbacks fragmentListener = new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                    super.onFragmentAttached(fm, f, context);
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentAttached");
                    LeakDetector.this.unwatch(f);
                }

                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                    LeakDetector.this.unwatch(v);
                }

                @Override
                public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentViewDestroyed");
                    // getView can be null for fragments without a view; watchView ignores null,
                    // and the strategy calls are skipped.
                    View view = f.getView();
                    LeakDetector.this.watchView(view);
                    if (view != null) {
                        LeakDetector.this.strategy.onViewDetected(view, f.getClass().getSimpleName());
                        LeakDetector.this.strategy.onViewRecycled(view, f.getClass().getSimpleName());
                    }

                }

                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentDestroyed");
                    LeakDetector.this.watch(f);
                }
            };
            // true also registers for child fragments nested in this manager's fragments.
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(fragmentListener, true);
        }

        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // Installs the ViewModel watcher on the Activity's store; support fragments get one
            // when their view is created.
            this.watchViewModel(fragmentActivity);
            android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks supportFragmentListener = new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentAttached(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f, Context context) {
                    super.onFragmentAttached(fm, f, context);
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentAttached");
                    LeakDetector.this.unwatch(f);
                }

                @Override
                public void onFragmentViewCreated(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f, View v, Bundle savedInstanceState) {
                    super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                    LeakDetector.this.unwatch(v);
                    LeakDetector.this.watchViewModel(f);
                }

                @Override
                public void onFragmentViewDestroyed(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f) {
                    super.onFragmentViewDestroyed(fm, f);
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentViewDestroyed");
                    View view = f.getView();
                    LeakDetector.this.watchView(view);
                    if (view != null) {
                        LeakDetector.this.strategy.onViewDetected(view, f.getClass().getSimpleName());
                        LeakDetector.this.strategy.onViewRecycled(view, f.getClass().getSimpleName());
                    }

                }

                @Override
                public void onFragmentDestroyed(android.support.v4.app.FragmentManager fm, android.support.v4.app.Fragment f) {
                    super.onFragmentDestroyed(fm, f);
                    ApmLogger.debug("Papm.Leak.Detector", "onFragmentDestroyed");
                    LeakDetector.this.watch(f);
                }
            };
            fragmentActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(supportFragmentListener, true);
        }

    }

    /**
     * Does nothing unless ViewModel watching is enabled in config or when the owner is null.
     */
    private void watchViewModel(final ViewModelStoreOwner owner) {
        if (!this.getConfig().isViewModelWatchEnabled()) {
            return;
        }
        if (owner == null) return;

        (new ViewModelProvider(owner, new ViewModelProvider.Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                return (T) new ViewModelWatcher(owner);
            }
        })).get(ViewModelWatcher.class);
    }

    /**
     * Views are watched only when config enables view watching.
     */
    private void watchView(View view) {
        if (view != null) {
            if (this.getConfig().isViewWatchEnabled()) {
                this.watch(view);
            }

        }
    }

    private String buildExtraInfo() {
        // Version 3, type "LEAK", process start time in seconds (123456789 ms becomes 123456),
        // then the process tag.
        return JsonUtils.toJson(ExtraInfo.Builder.create().setVersion(3).setType("LEAK").add(ApmContext.getInstance().getEnvironment().getStartTime() / 1000L).add(ApmProtocolConfig.getInstance().getProcessTag()).build());
    }

    private void loadBlackList() {
        // Replaces the set with the config's own set.
        this.blackList = this.config.getIgnoredClasses();
    }

    void start(LeakMonitorConfig leakMonitorConfig) {
        // running is set before the release, switch and main-process gates, so a stopped start is
        // not retried.
        if (this.running) {
            ApmLogger.info("Papm.Leak.Detector", "leak detector is running.");
        } else {
            this.config = leakMonitorConfig;
            this.running = true;
            this.appState = ApmContext.getInstance().getEnvironment();
            ApmLogger.info("Papm.Leak.Detector", "leak detector start.");
            if (!this.appState.isRelease()) {
                ApmLogger.info("Papm.Leak.Detector", "is not release, return.");
            } else if (!this.strategy.isEnabled()) {
                ApmLogger.info("Papm.Leak.Detector", "ab switch is false, return.");
            } else if (!ApmContext.getInstance().isMainProcess()) {
                ApmLogger.info("Papm.Leak.Detector", "is not main process, return.");
            } else {
                this.goodDevice = this.strategy.isGoodDevice();
                HprofDumper.setMaxOsVersion(leakMonitorConfig.getMaxOsVersion());
                HandlerThread handlerThread = ApmThreadManager.getInstance().getHandlerThread(ApmThreadManager.ThreadKind.Leak);
                this.handler = ApmThreadManager.getInstance().newHandler(handlerThread.getLooper());
                this.watchDelayMs = leakMonitorConfig.getLeakTimeout();
                this.weakRefEnabled = leakMonitorConfig.isWeakRefEnabled();
                this.loadBlackList();
                this.registerActivityCallbacks();
                // The setup task is posted before detectTask on the same looper, so directories
                // are prepared and old files cleared before the first check.
                this.handler.post("LeakDetector#leakDetect0", new Runnable() {
                    @Override
                    public void run() {
                        HprofFileHelper.prepare();
                        HprofDirectory.prepare();
                        LeakCleaner.getInstance().clean();
                        HprofFileHelper.clearExpired();
                        HprofFileHelper.clearInvalid();
                    }
                });
                this.handler.post("LeakDetector#leakDetect1", this.detectTask);
                this.started = true;
            }
        }
    }

    LeakMonitorConfig getConfig() {
        return this.config;
    }

    LeakFilter getStrategy() {
        return this.strategy;
    }

    /**
     * A null set gives null. The set is copied under its lock, and each provider runs from the
     * copy. A provider that throws is logged and skipped, and later providers overwrite earlier
     * values for the same key.
     */
    private static Map<String, String> collectExtraInfo(Set<LeakExtraProvider> extraInfoProviders) {
        if (extraInfoProviders == null) {
            return null;
        } else {
            Map<String, String> infoMap = new HashMap();
            synchronized (extraInfoProviders) {
                Iterator iterator = SafeCollections.iterator((List) new ArrayList(extraInfoProviders));

                while (iterator.hasNext()) {
                    LeakExtraProvider provider = (LeakExtraProvider) iterator.next();
                    Map info = null;

                    try {
                        info = provider.getExtraInfo();
                    } catch (Throwable t) {
                        ApmLogger.warn("Papm.Leak.Detector", "", t);
                    }

                    if (info != null && !info.isEmpty()) {
                        infoMap.putAll(info);
                    }
                }

                return infoMap;
            }
        }
    }

    /**
     * A null or empty map gives "{}"; a key that JSONObject rejects is logged and skipped.
     */
    private static JSONObject toJson(Map<String, String> infoMap) {
        JSONObject jsonObject = new JSONObject();
        if (infoMap != null && !infoMap.isEmpty()) {
            Iterator entry = infoMap.entrySet().iterator();

            while (entry.hasNext()) {
                java.util.Map.Entry<String, String> entry1 = (java.util.Map.Entry) entry.next();

                try {
                    jsonObject.put(entry1.getKey(), entry1.getValue());
                } catch (JSONException e) {
                    ApmLogger.info("Papm.Leak.Detector", "", e);
                }
            }
        }

        return jsonObject;
    }

    /**
     * Extra data is layered in this order, with later sources overwriting earlier ones on the same
     * key: providers, environment custom info, config params, common info, then from_auto_test.
     * hasLeak is "1" when the given list is non-empty.
     */
    Map<String, String> buildReportMap(List<RefWatcher> leakedWatchers) {
        Map<String, String> mapInfo = new HashMap();
        SafeCollections.put(mapInfo, "extraInfo", buildExtraInfo());
        Map extraInfo = collectExtraInfo(this.extraInfoProviders);
        if (extraInfo == null) {
            extraInfo = new HashMap();
        }

        Map<String, String> udExtraInfo = this.appState.getCustomExtraInfo();
        if (udExtraInfo != null && !udExtraInfo.isEmpty()) {
            extraInfo.putAll(udExtraInfo);
        }

        udExtraInfo = this.getConfig().getExtraParams();
        if (udExtraInfo != null && !udExtraInfo.isEmpty()) {
            extraInfo.putAll(udExtraInfo);
        }

        udExtraInfo = ApmContext.getInstance().getCommonExtraInfo();
        if (udExtraInfo != null && !udExtraInfo.isEmpty()) {
            extraInfo.putAll(udExtraInfo);
        }

        SafeCollections.put(extraInfo, "from_auto_test", String.valueOf(this.appState.isAutoTest()));
        ReportOtherDataUtil.appendUdMap(extraInfo);
        SafeCollections.put(mapInfo, "otherData", toJson(extraInfo).toString());
        String pageLog = ApmContext.getInstance().getEnvironment().getPageLog();
        if (!TextUtils.isEmpty(pageLog)) {
            JSONObject pageJson = new JSONObject();

            try {
                pageJson.put("pageLog", pageLog);
            } catch (JSONException e) {
                ApmLogger.info("Papm.Leak.Detector", "JsonFormat error.", e);
            }

            SafeCollections.put(mapInfo, "pageLog", pageJson.toString());
        }

        SafeCollections.put(mapInfo, "hasLeak", leakedWatchers.isEmpty() ? "0" : "1");
        List<Map<String, String>> pageStack = this.appState.getPageStack();
        // The page stack is added only when present and non-empty, serialized with Gson.
        if (pageStack != null && SafeCollections.size(pageStack) != 0) {
            SafeCollections.put(mapInfo, "pageStack", JsonUtils.getGson().toJson(pageStack));
        }

        return mapInfo;
    }

    private void tellLeakServerFileUrl(String url) {
        ApmLogger.info("Papm.Leak.Detector", "tell server leak file url.");
        LeakPayload payload = new LeakPayload(url);
        // The report id is a random UUID with its dashes removed, leaving 32 hex characters.
        BaseReportInfo info = BaseReportInfo.Builder.newBuilder().setPayload(JsonUtils.toJson(payload)).setType("MEMORY_LEAK").setId(UUID.randomUUID().toString().replace("-", "")).build();
        String content = JsonUtils.toJson(info);
        ApmLogger.info("Papm.Leak.Detector", "tellLeakServerFileUrl content is : " + content);
        if (!TextUtils.isEmpty(content)) {
            ReportUploader.uploadJson(content);
        }
    }
}
