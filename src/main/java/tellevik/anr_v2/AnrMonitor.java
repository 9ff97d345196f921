/*
 * Coordinates the handling of one SIGQUIT at a time. fastCheckNeedDumpTraceAfterSigquit filters
 * the signal and, on a 0 result, picks a trace file path and marks a dump as running.
 * onTraceDumpFinish then appends custom data and the system's error-state text to that file, while
 * confirmAnrHappen decides whether the process is really not responding and pre-creates a matching
 * .sigquit_anr file. Both later calls wait on a two-party barrier, so they must run on separate
 * threads; the barrier's action hands the shared static results to the observer once both have
 * arrived. init must succeed before startMonitor, which arms the native detector.
 */
package tellevik.anr_v2;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.foundation.uikit.SensitiveApiGuard;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import tellevik.CustomDataProvider;
import tellevik.ExtraDataStore;
import tellevik.ExtraInfoWriter;
import tellevik.NativeHandler;
import tellevik.ObserverHub;
import tellevik.SigquitChecker;
import tellevik.SigquitObserver;

public class AnrMonitor{
    private static final String TAG = "Papm.AnrMonitor";
    /**
     * Set only after the native library loads and jniInit returns 0; it makes repeated init calls
     * return 0 and lets startMonitor proceed.
     */
    private static volatile boolean initialized = false;
    /**
     * True only once the native detector started with result 0, so a failed start may be retried.
     */
    private static volatile boolean monitorStarted = false;
    private static Context appContext;
    private static String tombstoneDir;
    private static String processName;
    private static long processStartTimeMs;
    /**
     * Together with lastAnrTimeMs, set by a confirmed ANR and used to reject SIGQUITs that arrive
     * within 600000 ms (ten minutes) of it.
     */
    private static volatile boolean anrHappened;
    private static long lastAnrTimeMs;
    /**
     * True from a successful fast check until onTraceDumpFinish has passed the barrier; while set,
     * new SIGQUITs are rejected with -3 and do not reset the shared results.
     */
    private static volatile boolean sigquitDumping;
    private static long dumpStartTimeMs;
    /**
     * 0 after a reset, -1 when confirmAnrHappen judged the signal not an ANR, 1 when it confirmed
     * one; read by the barrier action.
     */
    private static volatile int anrCheckResult;
    private static long sigquitTimeMs;
    /**
     * Path chosen by the fast check; onTraceDumpFinish accepts a finished dump only if its path
     * equals this one.
     */
    private static volatile String pendingTracePath = "";
    private static volatile String finishedTracePath = ""; // trace success
    private static volatile String anrFilePath = ""; // isAnr true
    /**
     * The two parties are onTraceDumpFinish and confirmAnrHappen, each awaiting in a finally block
     * with a 15 s timeout. The action runs on whichever thread arrives second, so the observer
     * sees the results only after both have written them. A timeout breaks the barrier for the
     * other party, and the action is then skipped for that round.
     */
    private static final CyclicBarrier traceDumpBarrier = new CyclicBarrier(2, new Runnable() {
        @Override
        public void run() {
            try {
                SigquitObserver observer = ObserverHub.getObserver();
                if (null != observer) observer.onSigquitProcessFinish(sigquitTimeMs, anrCheckResult, finishedTracePath, anrFilePath);
            } catch (Exception e) {
                ObserverHub.getLogger().error(TAG, "sigquitProcessFinish callback error!", e);
            }
        }
    });

    private static native int jniInit();
    private static native int nativeStartSigquitDetective(String dir, String name, long startTimeMs);
    private static native int nativeCancelSigquitDetective();

    /**
     * Returns 0 on success or if already initialised, -1 if the native library cannot be loaded,
     * and -2 if jniInit fails. On failure initialized stays false, so a later call retries the
     * whole setup. A startTimeMs of 0 or less is replaced by the current time, which then becomes
     * part of every trace file name.
     */
    public static int init(Context context, String dir, String name, long startTimeMs) {
        if (initialized) return 0;
        appContext = context;
        tombstoneDir = dir;
        processName = name;
        if (startTimeMs > 0) processStartTimeMs = startTimeMs;
        else processStartTimeMs = System.currentTimeMillis();
        try {
            System.loadLibrary("tellevik_anr");
        } catch (Throwable t) {
            ObserverHub.getLogger().info(TAG, "load tellevik_anr failed", t);
            return -1;
        }
        if (0 != jniInit()) {
            ObserverHub.getLogger().error(TAG, "jni init failed");
            return -2;
        }
        initialized = true;
        return 0;
    }

    /**
     * Returns -101 before a successful init, -102 if already started, otherwise the native result,
     * passing the directory, name and start time stored by init.
     */
    public static int startMonitor() {
        if (!initialized) {
            ObserverHub.getLogger().warn(TAG, "start anr monitor but not init!");
            return -101;
        }
        if (monitorStarted) {
            ObserverHub.getLogger().warn(TAG, "start anr monitor duplicate!");
            return -102;
        }
        int ret = nativeStartSigquitDetective(tombstoneDir, processName, processStartTimeMs);
        monitorStarted = (0 == ret);
        return ret;
    }

    /**
     * Clears the per-signal results that the barrier action reports.
     */
    private static void resetState() {
        sigquitTimeMs = 0;
        anrCheckResult = 0;
        pendingTracePath = "";
        finishedTracePath = "";
        anrFilePath = "";
    }

    /**
     * return 0 if a trace dump should start for this sigquit, otherwise return non-zero
     */
    public static int fastCheckNeedDumpTraceAfterSigquit(long sigquitTime, long sigquitDetectiveFlags) {
        SigquitObserver observer = null;
        try {
            // Runs before any early return unless a dump is in progress, so a rejected SIGQUIT
            // still carries its own time and empty paths without wiping those of the running dump.
            if (!sigquitDumping) {
                resetState();
                sigquitTimeMs = sigquitTime;
            }
            try {
                observer = ObserverHub.getObserver();
                if (null != observer) observer.receiveSigquitV2(sigquitTime, sigquitDetectiveFlags);
            } catch (Exception e) {
                ObserverHub.getLogger().info(TAG, "observer receiveSigquitV2 error!", e);
            }
            // Bit 1 or bit 2 of the native flags marks a crash: flags 3 or 2 return -1 here, while
            // flags 4 pass on.
            if (((sigquitDetectiveFlags & 1L) == 1L) || ((sigquitDetectiveFlags & 2L) == 2L)) {
                ObserverHub.getLogger().warn(TAG, "native check find crash.");
                if (null != observer) observer.onCheckNotAnr(-1, System.currentTimeMillis() - sigquitTime);
                return -1;
            }

            // Example: after an ANR at 1000, a SIGQUIT at 500000 is rejected with -2 and one at
            // 601000 passes; no dump is started when it is rejected.
            if (anrHappened && (sigquitTime - lastAnrTimeMs) < 600000L) {
                ObserverHub.getLogger().warn(TAG, "sigquit too frequent before last anr happen!");
                if (null != observer) observer.onSigquitTooFrequent(sigquitTime, lastAnrTimeMs);
                return -2;
            }

            // Checked after the crash and frequency tests, so those can still report a signal that
            // arrives during a dump.
            if (sigquitDumping) {
                ObserverHub.getLogger().warn(TAG, "sigquit trace dumping!");
                if (null != observer) observer.onSigquitTraceDumping(sigquitTime, dumpStartTimeMs);
                return -3;
            }

            // check target dir
            if (TextUtils.isEmpty(tombstoneDir) || TextUtils.isEmpty(processName)) {
                ObserverHub.getLogger().error(TAG, "tombstone target error!");
                if (null != observer) observer.onTombstoneTargetError(tombstoneDir, processName);
                return -4;
            }
            // A missing directory is created; only a failed mkdirs ends the check with -5.
            File dirFile = new File(tombstoneDir);
            if (!dirFile.exists()) {
                if (!dirFile.mkdirs()) {
                    ObserverHub.getLogger().error(TAG, String.format("mk tombstone dir failed: %s", tombstoneDir));
                    if (null != observer) observer.onTombstoneTargetError(tombstoneDir, processName);
                    return -5;
                }
            }

            // init bytehook
            int byteHookInitResult = ByteHook.b();
            // Any non-zero result from ByteHook.b() stops the check with -6 and is passed to the
            // observer.
            if (0 != byteHookInitResult) {
                ObserverHub.getLogger().error(TAG, String.format("ByteHook init failed: %d", byteHookInitResult));
                if (null != observer) observer.onByteHookInitFailed(byteHookInitResult);
                return -6;
            }

            // get tmf path
            // file name format: sigquit_time + process_start_time + pid + process_name + sigquit_trace
            // type: Long  Long  Int  String
            // id:   0     1     2    3
            String fileName = sigquitTime + "_" + processStartTimeMs + "_" + android.os.Process.myPid() + "_" + processName + ".sigquit_trace";
            // Example: sigquitTime 5000, start time 1000, pid 1234 and name app give
            // 5000_1000_1234_app.sigquit_trace inside tombstoneDir; AnrTraceParser reads these
            // four fields back from the name.
            File traceFile = new File(dirFile, fileName);
            String tmfPath = traceFile.getAbsolutePath();
            // Observer errors here are only logged, so they cannot stop the dump from being armed.
            if (null != observer) {
                try {
                    observer.startDumpTraceForSigquit(sigquitTime, tmfPath);
                } catch (Exception e) {
                    ObserverHub.getLogger().info(TAG, "startDumpTraceForSigquit callback error!", e);
                }
            }

            // 开始 trace dump
            pendingTracePath = tmfPath;
            // Only this path returns 0. The start time feeds the duration reports and the -3
            // callback, and the flag set next makes later signals leave the shared results alone.
            dumpStartTimeMs = sigquitTime;
            sigquitDumping = true;
            // Resets the barrier for this round; a party still waiting from an earlier round would
            // get BrokenBarrierException.
            traceDumpBarrier.reset();
            return 0;
        } catch (Throwable t) {
            // Any unexpected error maps to -999, and since the flag is set only just before the
            // success return, sigquitDumping stays as it was.
            ObserverHub.getLogger().info(TAG, "sigQuitFastCallback error:", t);
            if (null != observer) {
                try {
                    observer.sigQuitFastCallbackError(t);
                } catch (Exception e) {
                    ObserverHub.getLogger().info(TAG, "sigQuitFastCallbackError callback error!", e);
                }
            }
            return -999;
        }

    }

    /**
     * A non-zero code or a path other than pendingTracePath leaves finishedTracePath empty. The
     * finally block still meets the barrier in those cases, so confirmAnrHappen is not left
     * waiting.
     */
    public static void onTraceDumpFinish(int code, final String tmfPath) {
        SigquitObserver observer = null;
        try {
            ObserverHub.getLogger().info(TAG, String.format("dump trace for sigquit result %d, target: %s", code, tmfPath));
            observer = ObserverHub.getObserver();
            // Duration is measured from the SIGQUIT time stored as dumpStartTimeMs.
            if (null != observer) observer.onTraceDumpResult(code, tmfPath, System.currentTimeMillis() - dumpStartTimeMs);

            if (0 != code) {
                // 未生成 trace 文件
                ObserverHub.getLogger().warn(TAG, "sigquit trace dump failed!");
                return;
            }

            if (!tmfPath.equals(pendingTracePath)) {
                // 生成的 trace 文件和预创建的文件名不一致
                ObserverHub.getLogger().warn(TAG, "trace dump finish but name error!");
                if (null != observer) observer.onTraceNameError(tmfPath, pendingTracePath);
                return;
            }

            // 向 trace 文件中追加内容
            ObserverHub.getLogger().info(TAG, "start append custom data");
            CustomDataProvider provider = NativeHandler.getInstance().getCustomDataProvider();
            Map<String, String> customData = null;
            // A null provider or an empty map still appends the separator line on its own.
            if (null != provider) customData = provider.getCustomData(22);
            StringBuilder content = new StringBuilder();
            content.append("-----------------------append data-----------------------");
            if (null != customData && !customData.isEmpty()) {
                for (String key : customData.keySet()) {
                    String val = customData.get(key);
                    // Entries with an empty key or value, or containing a blank line, are skipped,
                    // because AnrTraceParser ends an entry at the first empty line. Each kept
                    // entry is written as a blank line, key:, value, blank line; e.g. key k and
                    // value v add \n\nk:\nv\n\n.
                    if (!TextUtils.isEmpty(key) && !key.contains("\n\n") && !TextUtils.isEmpty(val) && !val.contains("\n\n")) {
                        content.append("\n\n");
                        content.append(key);
                        content.append(":\n");
                        content.append(val);
                        content.append("\n\n");
                    }
                }
            }
            ExtraDataStore.getInstance().append(tmfPath, content.toString());

            // 追加 ProcessErrorStateInfo 到 trace 文件
            ObserverHub.getLogger().info(TAG, "start check process error state info");
            long errStateStartTime = System.currentTimeMillis();
            // Polls the system for up to about 10 s; the time spent is reported to the observer.
            ActivityManager.ProcessErrorStateInfo processErrorStateInfo = findProcessErrorStateInfo();
            if (null != observer) observer.onProcessErrorStateInfo(processErrorStateInfo, System.currentTimeMillis() - errStateStartTime);
            String reason = getAnrReason(processErrorStateInfo);
            // The reason is written only for a NOT_RESPONDING entry with a non-empty message.
            if (!TextUtils.isEmpty(reason))
                ExtraInfoWriter.write(tmfPath, "reason_and_cpu_usage", reason);

            ObserverHub.getLogger().info(TAG, "trace generate finished.");
            // Set last, so it holds the path only when every step above succeeded.
            finishedTracePath = tmfPath;
        } catch (Throwable t) {
            // Errors are only reported; the finally block still waits at the barrier.
            if (null != observer) {
                try {
                    observer.onDumpFinishCallbackError(t);
                } catch (Throwable e) {
                    ObserverHub.getLogger().info(TAG, "onDumpFinishCallbackError error!", e);
                }
            }
        } finally {
            // Cleared after waiting, so a new SIGQUIT does not reset the results or the barrier
            // while a party still waits, for up to 15 s.
            try {
                traceDumpBarrier.await(15L, TimeUnit.SECONDS);
            } catch (Exception e) {
                ObserverHub.getLogger().error(TAG, "wait anr confirm error!", e);
                if (null != observer) {
                    try {
                        observer.waitConfirmAnrError(e);
                    } catch (Throwable t) {
                        ObserverHub.getLogger().info(TAG, "waitConfirmAnrError callback error!", t);
                    }
                }
            }
            sigquitDumping = false;
        }
    }

    /**
     * return 0 if sigquit is anr or the check failed with an error,
     * return -1 if the fast check says it is not anr, return -2 if the process condition says it is not anr
     */
    public static int confirmAnrHappen(long sigquitTime, String tmfPath) {
        // Sets anrCheckResult and anrFilePath for the barrier action. A checker result other than
        // 0 ends it at -1, while an exception from the checker is logged and the process check
        // runs anyway. checkProcessCondition values 0 (not responding) and 1 (process not running)
        // both count as an ANR; negative values return -2.
        SigquitObserver observer = null;
        try {
            try {
                observer = ObserverHub.getObserver();

                // 快速计算的判定结果
                SigquitChecker checker = NativeHandler.getInstance().getSigquitChecker();
                if (null != checker) {
                    int fastCheckResult = checker.checkSigquit();
                    if (0 != fastCheckResult) {
                        anrCheckResult = -1;
                        ObserverHub.getLogger().warn(TAG, String.format("sigquit callback check not anr: %d ", fastCheckResult));
                        if (null != observer) observer.onFastCheckNotAnr(fastCheckResult);
                        return -1;
                    }
                }
            } catch (Exception e) {
                ObserverHub.getLogger().info(TAG, "sigquit callback error!", e);
            }

            // 判断状态的耗时统计
            long checkProcessConditionStartTime = System.currentTimeMillis();
            int cpcStatus = checkProcessCondition();
            if (cpcStatus < 0) {
                anrCheckResult = -1;
                ObserverHub.getLogger().warn(TAG, String.format("check not anr: %d ", cpcStatus));
                if (null != observer) observer.onCheckNotAnr(cpcStatus, System.currentTimeMillis() - checkProcessConditionStartTime);
                return -2;
            }

            // From here the signal counts as an ANR; a failure while creating the file below
            // leaves this at 1, and the method returns 0 with anrFilePath empty.
            anrCheckResult = 1;
            if (null != observer) {
                try {
                    observer.onAnrHappenedV2(sigquitTime, cpcStatus, System.currentTimeMillis() - checkProcessConditionStartTime);
                } catch (Exception e) {
                    ObserverHub.getLogger().info(TAG, "onAnrHappenedV2 callback error!", e);
                }
            }

            // 生成 anr_trace 文件名
            String anrPath = tmfPath.replace(".sigquit_trace", ".sigquit_anr");

            // 预创建 anr 文件
            File anrFile = new File(anrPath);
            // Example: .../5000_1000_1234_app.sigquit_trace becomes
            // .../5000_1000_1234_app.sigquit_anr, and an empty file is created there, making the
            // parent directory first if it is missing.
            File parent = anrFile.getParentFile();
            if (null != parent && !parent.exists()) {
                parent.mkdirs();
            }
            anrFile.createNewFile();
            anrFilePath = anrFile.getAbsolutePath();

            // 更新状态
            anrHappened = true;
            // Starts the 600000 ms window in which fastCheckNeedDumpTraceAfterSigquit rejects new
            // signals with -2.
            lastAnrTimeMs = sigquitTime;
            return 0;
        } catch (Exception e) {
            ObserverHub.getLogger().error(TAG, "confirmAnrHappen error!", e);
            if (null != observer) {
                try {
                    observer.confirmAnrError(e);
                } catch (Exception ex) {
                    ObserverHub.getLogger().info(TAG, "confirmAnrError callback error!", e);
                }
            }
        } finally {
            try {
                // Waits up to 15 s for onTraceDumpFinish; on timeout the round's results are not
                // delivered through the barrier action.
                traceDumpBarrier.await(15L, TimeUnit.SECONDS);
            } catch (Exception e) {
                ObserverHub.getLogger().error(TAG, "wait trace dump error!", e);
                if (null != observer) {
                    try {
                        observer.waitTraceDumpError(e);
                    } catch (Throwable t) {
                        ObserverHub.getLogger().info(TAG, "waitTraceDumpError callback error!", t);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * find process error state info from system
     */
    private static ActivityManager.ProcessErrorStateInfo findProcessErrorStateInfo() {
        // Returns the first error-state entry for this pid in any condition, polling up to 20
        // times with 500 ms sleeps (about 10 s) before returning null; an interrupt is logged and
        // polling goes on.
        try {
            if (null == appContext) return null;
            ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(appContext, Context.ACTIVITY_SERVICE);
            if (null == am) return null;
            long startTimeMs = System.currentTimeMillis();
            for (int i = 0; i < 20; i++) {
                List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfos = am.getProcessesInErrorState();
                if (processErrorStateInfos != null) {
                    for (ActivityManager.ProcessErrorStateInfo processErrorStateInfo : processErrorStateInfos) {
                        if (processErrorStateInfo == null || processErrorStateInfo.pid != android.os.Process.myPid()) continue;
                        ObserverHub.getLogger().info(TAG, String.format("getProcessErrorStateInfo cost time: %d, condition: %d", System.currentTimeMillis() - startTimeMs, processErrorStateInfo.condition));
                        return processErrorStateInfo;
                    }
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    ObserverHub.getLogger().info("Papm.XCrash", "sleep InterruptedException", e);
                }
            }
        } catch (Exception e) {
            ObserverHub.getLogger().error(TAG, "getProcessErrorStateInfo error:", e);
        }
        return null;
    }

    /**
     * 仅 ANR 需要，提升 headtag reason_and_cpu_usage 字段
     */
    private static String getAnrReason(ActivityManager.ProcessErrorStateInfo processErrorStateInfo) {
        // Condition 2 is ProcessErrorStateInfo.NOT_RESPONDING, so crash entries yield null. Empty
        // lines are removed from longMsg: "a\n\nb" becomes "a\nb\n".
        if (null == processErrorStateInfo || processErrorStateInfo.condition != 2) {
            return null;
        }
        String reason = processErrorStateInfo.longMsg;
        if (!TextUtils.isEmpty(reason)) {
            try {
                StringBuilder sb = new StringBuilder();
                String[] lines = reason.split("\n");
                if (null != lines) {
                    for (String line: lines) {
                        if (!TextUtils.isEmpty(line)) sb.append(line).append("\n");
                    }
                }
                reason = sb.toString();
            } catch (Throwable t) {
                ObserverHub.getLogger().info(TAG, "getAnrReasonAndCpuUsage error", t);
            }
        }
        return reason;
    }

    /**
     * check anr exists or not
     * <p>
     * 0 : process is in NOT_RESPONDING state
     * 1 : process is not running
     * -2 : context is null
     * -3 : am is null
     * -4 : process is running without error state
     * -5 : process is in CRASHED state
     */
    private static int checkProcessCondition() {
        if (null == appContext) {
            ObserverHub.getLogger().warn(TAG, "please init AnrMonitor.");
            return -2;
        }
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(appContext, Context.ACTIVITY_SERVICE);
        if (null == am) {
            ObserverHub.getLogger().warn(TAG, "checkAnrHappen am is null, return.");
            return -3;
        }
        boolean isRunningProcess = false;
        int processCondition = 0;
        int myPid = android.os.Process.myPid();
        // Polls up to 20 times, 500 ms apart, while the process is listed as running with no error
        // entry. It stops as soon as the process leaves the running list or gets an error
        // condition; if every round stays that way, the result is -4.
        for (int i = 0; i < 20; i++) {
            // running process
            isRunningProcess = false;
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = SensitiveApiGuard.getRunningAppProcesses(am);
            if (runningAppProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (processInfo == null) continue;
                    if (processInfo.pid == myPid) {
                        isRunningProcess = true;
                        break;
                    }
                }
            }

            // error process
            List<ActivityManager.ProcessErrorStateInfo> processErrorStateInfos = am.getProcessesInErrorState();
            if (processErrorStateInfos != null) {
                for (ActivityManager.ProcessErrorStateInfo processErrorStateInfo : processErrorStateInfos) {
                    if (processErrorStateInfo == null) continue;
                    if (processErrorStateInfo.pid == myPid) {
                        processCondition = processErrorStateInfo.condition;
                        break;
                    }
                }
            }

            if (isRunningProcess && processCondition == 0) {
                ObserverHub.getLogger().info("Papm.XCrash", "wait to ensure...");
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    ObserverHub.getLogger().info("Papm.XCrash", "sleep InterruptedException", e);
                }
            } else {
                break;
            }
        }

        ObserverHub.getLogger().info("Papm.XCrash", "checkAnrHappen running process: " + isRunningProcess
                + " processCondition: " + processCondition);

        // An error condition wins over the running state: a process both listed as running and
        // NOT_RESPONDING returns 0.
        if (processCondition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
            return 0;
        }

        if (processCondition == ActivityManager.ProcessErrorStateInfo.CRASHED) {
            return -5;
        }

        // Not running and no error entry gives 1, which confirmAnrHappen treats as an ANR.
        if (!isRunningProcess) {
            return 1;
        }

        return -4;
    }

}
