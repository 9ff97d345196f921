/*
 * Singleton that drives native hooks and two periodic native dumps on the ApmThreadManager work
 * handler. setListener must come before setConfig, because setConfig builds the config from the
 * listener held at that moment; setConfig must come before startHook, which does nothing until
 * configured. startHook installs the hooks, restarts the timeout clock and reposts whichever dump
 * tasks are resumed. Each task calls its native dump and reposts itself while its stopped flag is
 * clear. Once the time since the last startHook reaches a positive config.getMaxDepth(), the next
 * task run unhooks and stops reposting.
 */
package com.valdanor.pinduoduo.apm.nleak;

import android.os.SystemClock;

import com.bytedance.android.bytehook.ByteHook;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.nleak.callback.HookConfig;
import com.valdanor.pinduoduo.apm.nleak.callback.LeakPluginCallback;
import com.valdanor.pinduoduo.apm.nleak.protocol.FrameLeakRecordWrapper;

import java.util.ArrayList;

public class HookManager {

    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile HookManager instance;
    /**
     * Stays false until setConfig runs, and guards each use of config, which is null before then.
     */
    private boolean configured = false;
    private LeakPluginCallback listener;
    private NLeakConfig config;
    private long lastHookTime = 0;

    /**
     * Set by unhook; while it is set, both dump tasks skip their native call.
     */
    private volatile boolean unhooked = false;

    /**
     * Stopped until NLeakDetector registers the first callback of each kind and resumes it.
     */
    private volatile boolean backTraceStopped = true;
    private volatile boolean soDumpStopped = true;

    /**
     * Guards the stopped flags together with scheduling, so a flag change cannot interleave with a
     * task's check-then-repost.
     */
    private Object lock = new Object();

    private HookManager() {
        ByteHook.a();
    }

    public static HookManager getInstance() {
        if (instance == null) {
            synchronized (HookManager.class) {
                if (instance == null) {
                    instance = new HookManager();
                }
            }
        }
        return instance;
    }

    public void setListener(LeakPluginCallback listener) {
        this.listener = listener;
    }

    public void setConfig(HookConfig config) {
        this.config = config.build(this.listener);
        this.configured = true;
    }

    public void startHook() {
        if (configured) {
            // Recorded before doHook, so the timeout in isTimedOut is measured from this call.
            this.lastHookTime = SystemClock.elapsedRealtime();
            // Passes version, whitelist, blacklist, trace count and size threshold, in that order,
            // to doHook's sdk_version, allow, deny, broadcastThreshold and sizeThreshold.
            HookManager.getInstance().doHook(
                    config.getVersion(),
                    config.getWhitelist(),
                    config.getBlacklist(),
                    config.getTraceCount(),
                    config.getSizeThreshold()
            );
            synchronized (lock) {
                if (!backTraceStopped) {
                    // Removing the pending copy first keeps at most one queued run of each task,
                    // so calling startHook again does not double the dump rate.
                    ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(backTraceTask);
                    scheduleBackTrace();
                }
                if (!soDumpStopped) {
                    ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(soDumpTask);
                    scheduleSoDump();
                }
            }
        }
    }

    private void tryDumpBackTrace() {
        if (!unhooked) {
            HookManager.getInstance().dumpBackTrace();
        }
    }

    private void trySoDump() {
        if (!unhooked) {
            HookManager.getInstance().dumpSo();
        }
    }

    private void scheduleBackTrace() {
        if (configured) {
            ApmThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", backTraceTask, config.getMinDepth());
        }
    }

    private void scheduleSoDump() {
        if (configured) {
            ApmThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", soDumpTask, config.getSampleRate());
        }
    }

    /**
     * Only sets the flag: a run that is already posted still executes once, then sees the flag and
     * does not repost.
     */
    public void pauseBackTrace() {
        synchronized (lock) {
            backTraceStopped = true;
        }
    }

    public void pauseSoDump() {
        synchronized (lock) {
            soDumpStopped = true;
        }
    }

    public void resumeBackTrace() {
        synchronized (lock) {
            backTraceStopped = false;
            ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(backTraceTask);
            scheduleBackTrace();
        }
    }

    public void resumeSoDump() {
        synchronized (lock) {
            soDumpStopped = false;
            ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(soDumpTask);
            scheduleSoDump();
        }
    }

    private Runnable backTraceTask = new Runnable() {
        @Override
        public void run() {
            // Checked before dumping, so a timed-out run unhooks and returns without reposting,
            // which ends the loop for this task.
            if (unhookIfTimedOut()) {
                return;
            }
            tryDumpBackTrace();
            synchronized (lock) {
                if (!backTraceStopped) {
                    ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(backTraceTask);
                    // The back-trace delay is config.getMinDepth(), while soDumpTask uses
                    // config.getSampleRate().
                    ApmThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", this, config.getMinDepth());
                }
            }
        }
    };

    private Runnable soDumpTask = new Runnable() {
        @Override
        public void run() {
            if (unhookIfTimedOut()) {
                return;
            }
            trySoDump();
            synchronized (lock) {
                if (!soDumpStopped) {
                    ApmThreadManager.getInstance().getWorkHandler().removeCallbacks(soDumpTask);
                    ApmThreadManager.getInstance().getWorkHandler().postDelayed("Papm#NLeakMonitor", this, config.getSampleRate());
                }
            }
        }
    };

    private boolean unhookIfTimedOut() {
        if (isTimedOut()) {
            unhook();
            return true;
        }
        return false;
    }

    /**
     * A non-positive getMaxDepth() disables the timeout. With maxDepth 60000 and startHook at
     * elapsed time 1000, a run at 61000 gives 60000 >= 60000 and times out.
     */
    private boolean isTimedOut() {
        return config.getMaxDepth() > 0 && SystemClock.elapsedRealtime() - this.lastHookTime >= config.getMaxDepth();
    }

    /**
     * Returns early once unhooked is set, so repeated timed-out runs do not call doUnHook again.
     */
    private void unhook() {
        if (unhooked) {
            return;
        }
        doUnHook();
        unhooked = true;
    }


    /**
     * A call to any native method here throws UnsatisfiedLinkError unless its implementation has
     * been loaded.
     */
    public native void doHook(int sdk_version, String[] allow, String[] deny, long broadcastThreshold, long sizeThreshold);

    public native void dumpBackTrace();

    public native void dumpSo();

    public native void doUnHook();

    public native void traceBegin(String base, long time, long size);

    public native void traceLog(long size);

    public native ArrayList<FrameLeakRecordWrapper> traceGet();

    public native void traceLogEnd();
}
