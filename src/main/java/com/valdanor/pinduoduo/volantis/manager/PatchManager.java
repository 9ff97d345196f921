/*
 * Holds one app-wide PatchManager that decides, from state callbacks, when to end the app's
 * processes after a patch change. Callers turn it on with setEnabled and name the awaited state
 * with setPendingState. onStateChanged then acts only on that state: it kills at once for 2, or
 * waits for a KillTask listener for 3. killAllProcesses needs cleanPatch or the shared static
 * forceKill to be true. It then clears the patch if cleanPatch is set, kills the other processes,
 * and finally kills the current one.
 */
package com.valdanor.pinduoduo.volantis.manager;

import android.app.PddActivityThread;
import android.content.Context;

import com.valdanor.core.log.Logger2;
import com.valdanor.foundation.uikit.SensitiveApiGuard;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.KenitProcessKiller;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;

/**
 * patch manager for control patch load
 */
public class PatchManager {
    /**
     * Static, so setForceKill on any instance changes it for every caller; killAllProcesses reads
     * it as permission to kill.
     */
    public static boolean forceKill = false;

    /**
     * 是否清除补丁
     */
    private static boolean cleanPatch;

    private final Context appContext;
    private int pendingState;
    private boolean enabled;

    private PatchManager() {
        appContext = PddActivityThread.getApplication();
    }

    public static PatchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void savePatchInfo(String patch) {
        Logger2.error("Upgrade.PatchManager", "[onPatchReceived] patch.info save patch: %s", patch);
        KenitHelper.savePatchInfo(appContext, patch);
    }

    public void setForceKill(boolean forceKill) {
        PatchManager.forceKill = forceKill;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPendingState(int state) {
        this.pendingState = state;
    }

    /**
     * 状态改变回调
     *
     * @param state 状态
     */
    public void onStateChanged(int state) {
        if (!enabled) {
            return;
        }
        // Example: with pendingState 2, a callback with state 3 is ignored, and only a later
        // callback with 2 kills.
        if (state != this.pendingState) {
            // 只处理与待处理状态一致的回调
            return;
        }
        if (state == 0) {
            return;
        }
        if (state == 1) {
            return;
        }
        if (state == 2) {
            // 直接kill
            killAllProcesses();
            return;
        }
        if (state == 3) {
            // 等待KillTask回调后再kill
            new KenitProcessKiller.KillTask(appContext, new KenitProcessKiller.KillTask.KillListener() {
                @Override
                public void onKill() {
                    killAllProcesses();
                }
            });
        }
    }

    /**
     * 执行杀死进程逻辑
     */
    public void killAllProcesses() {
        if (!cleanPatch && !forceKill) {
            return;
        }
        if (cleanPatch) {
            // 清除之前的补丁
            KenitHelper.clearPatch(appContext);
        }
        // Other processes are killed before this one, because killing our own pid ends execution
        // and nothing after it would run.
        ShareKenitInternals.killAllOtherProcess(appContext);
        SensitiveApiGuard.killProcess(android.os.Process.myPid());
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that happen once.
     */
    private static class InstanceHolder {
        private static final PatchManager INSTANCE = new PatchManager();
    }
}
