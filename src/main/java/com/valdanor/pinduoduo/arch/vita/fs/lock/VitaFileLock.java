/*
 * Wraps a DualRWLock over one lock file, with one instance per absolute path cached in a static
 * map. Every lock and unlock method follows the same steps: post a timeout report 10 seconds ahead
 * on a work handler, run the DualRWLock call and time it, cancel the pending report, then report
 * the cost. Throwables from DualRWLock go to the error reporter and are not rethrown. Void methods
 * return normally and try methods return false, so callers cannot tell failure from success on
 * void calls. Callers must pair each lock with its unlock.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaFileLock {

    private static final String logTag = "Vita.VLock";

    /**
     * Kept for the reports, which use its name as the lockFile dimension.
     */
    private final File lockFile;

    /**
     * Does the actual locking; this class adds only timing, timeout reports and error capture.
     */
    private final DualRWLock fileLock;

    // Safe init Once
    private static final Map<String, VitaFileLock> instances = new ConcurrentHashMap<>();

    /**
     * These op names become the lockType dimension in VitaLockMonitor reports.
     */
    public static final String lockReadOp = "lockRead";

    public static final String tryLockReadOp = "tryLockRead";

    public static final String tryLockReadTimeoutOp = "tryLockReadTimeout";

    public static final String lockWriteOp = "lockWrite";

    public static final String tryLockWriteOp = "tryLockWrite";

    public static final String tryLockWriteTimeoutOp = "tryLockWriteTimeout";

    public static final String unLockReadOp = "unLockRead";

    public static final String unLockWriteOp = "unLockWrite";

    /**
     * Hosts the delayed timeout reports that each operation posts and then cancels.
     */
    private final PddHandler workHandler;

    private VitaFileLock(final File lockFile) {
        this.lockFile = lockFile;
        this.fileLock = new DualRWLock(lockFile);
        this.workHandler = HandlerBuilder.getWorkHandler(ThreadBiz.BS);
    }

    /**
     * Checks the map first without locking. Only on a miss does it lock and check again, so one
     * path never gets two instances.
     */
    public static VitaFileLock getInstance(final File lockFile) {
        String lockTag = lockFile.getAbsolutePath();
        VitaFileLock fileLock = SafeCollections.get(instances, lockTag);
        if (fileLock != null) {
            return fileLock;
        }
        // Locking on the interned path string gives every thread with the same path the same
        // monitor, while different paths do not block each other.
        synchronized (lockTag.intern()) {
            fileLock = SafeCollections.get(instances, lockTag);
            if (fileLock != null) {
                return fileLock;
            }
            fileLock = new VitaFileLock(lockFile);
            SafeCollections.put(instances, lockTag, fileLock);
        }
        return fileLock;
    }

    public void lockRead(final String biz) {
        // This Throwable records the caller's stack for a timeout report and also serves as the
        // token that cancels that report.
        final Throwable caughtThr = new Throwable();
        // Fires 10000 ms after the call starts unless cancelled, so a call blocked longer than 10
        // s is reported while it is still waiting.
        workHandler.postAtTime("VLock#lockRead", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, lockReadOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Blocks until the read lock is held.
            fileLock.lockRead();
        } catch (Throwable thr) {
            // The failure is forwarded and swallowed, and the method returns as if the lock had
            // been taken.
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        // Elapsed uptime in ms, e.g. start 5000 and end 5120 give 120.
        lockCost = SystemClock.uptimeMillis() - lockCost;
        // Cancels the timeout report. If the call took over 10 s, the report has already fired and
        // this removes nothing.
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, lockReadOp, biz, lockCost);
    }

    public boolean tryLockRead(final String biz) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#tryLockRead", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, tryLockReadOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        boolean success = false;
        long lockCost = SystemClock.uptimeMillis();
        try {
            // If the call throws, success keeps its initial false.
            success = fileLock.tryLockRead();
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, tryLockReadOp, biz, lockCost);
        return success;
    }

    public boolean tryLockReadTimeout(final String biz, final long timeout) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#tryLockReadTimeout", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, tryLockReadTimeoutOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        boolean success = false;
        long lockCost = SystemClock.uptimeMillis();
        try {
            // The timeout value goes straight through to DualRWLock, and this class does not
            // interpret it.
            success = fileLock.tryLockReadTimeout(timeout);
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, tryLockReadTimeoutOp, biz, lockCost);
        return success;
    }

    public void unlockRead(final String biz) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#unlockRead", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, unLockReadOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Unlocking goes through the same timeout watch and cost report as locking.
            fileLock.unlockRead();
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, unLockReadOp, biz, lockCost);
    }

    public boolean tryLockWrite(final String biz) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#tryLockWrite", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, tryLockWriteOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        boolean success = false;
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Returns at once with the result, so the cost reported here is normally small.
            success = fileLock.tryLockWrite();
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, tryLockWriteOp, biz, lockCost);
        return success;
    }

    public boolean tryLockWriteTimeout(final String biz, final long timeout) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#tryLockWriteTimeout", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, tryLockWriteTimeoutOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        boolean success = false;
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Here the call itself waits up to the timeout, while the separate 10 s report still
            // fires if the wait runs past it.
            success = fileLock.tryLockWriteTimeout(timeout);
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, tryLockWriteTimeoutOp, biz, lockCost);
        return success;
    }

    public void lockWrite(final String biz) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#lockWrite", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, lockWriteOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Blocks until the write lock is held; a throwable here is swallowed like in lockRead.
            fileLock.lockWrite();
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, lockWriteOp, biz, lockCost);
    }

    public void unlockWrite(final String biz) {
        final Throwable caughtThr = new Throwable();
        workHandler.postAtTime("VLock#unlockWrite", () -> {
            VitaLockMonitor.reportLockTimeout(lockFile, unLockWriteOp, biz, caughtThr);
        }, caughtThr, SystemClock.uptimeMillis() + 10000);
        long lockCost = SystemClock.uptimeMillis();
        try {
            // Release of the write lock, timed and reported under unLockWriteOp.
            fileLock.unlockWrite();
        } catch (Throwable thr) {
            VitaContext.getErrorReporter().onCaughtThrowable(thr);
        }
        lockCost = SystemClock.uptimeMillis() - lockCost;
        workHandler.removeCallbacksAndMessages(caughtThr);
        VitaLockMonitor.reportLockCost(lockFile, unLockWriteOp, biz, lockCost);
    }
}
