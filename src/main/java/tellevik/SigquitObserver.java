package tellevik;

import android.app.ActivityManager;

/**
 * Host callbacks for each stage of handling a SIGQUIT: the fast check, the trace dump, the ANR
 * confirmation and the final result.
 */
public interface SigquitObserver {
    void receiveSigquitV2(long sigquitTime, long detectiveFlags);

    void onCheckNotAnr(int status, long costMs);

    void onSigquitTooFrequent(long sigquitTime, long lastAnrTime);

    void onSigquitTraceDumping(long sigquitTime, long dumpStartTime);

    void onTombstoneTargetError(String dir, String processName);

    void onByteHookInitFailed(int code);

    void startDumpTraceForSigquit(long sigquitTime, String tracePath);

    void sigQuitFastCallbackError(Throwable t);

    void onTraceDumpResult(int code, String tracePath, long costMs);

    void onTraceNameError(String tracePath, String expectedPath);

    void onProcessErrorStateInfo(ActivityManager.ProcessErrorStateInfo info, long costMs);

    void onDumpFinishCallbackError(Throwable t);

    void waitConfirmAnrError(Exception e);

    void onFastCheckNotAnr(int result);

    void onAnrHappenedV2(long sigquitTime, int processCondition, long costMs);

    void confirmAnrError(Exception e);

    void waitTraceDumpError(Exception e);

    void onSigquitProcessFinish(long sigquitTime, int anrCheckResult, String tracePath, String anrFilePath);
}
