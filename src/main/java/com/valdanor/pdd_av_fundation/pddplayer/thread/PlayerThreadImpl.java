/*
 * Runs Runnables on one of three threads: a worker HandlerThread taken from the thread pool, an
 * "external" looper captured at construction, and the main thread. Each run method executes the
 * task inline when the caller is already on the target looper and the delay is at most zero;
 * otherwise it posts the task to that thread's handler. Each handler field is guarded by its own
 * fair lock, so release can clear the field and null it while other threads are posting. The
 * inline run always happens after the lock is released. Once release or finalize has run, new
 * tasks are silently dropped.
 */
package com.valdanor.pdd_av_fundation.pddplayer.thread;

import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ThreadApi;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeUtil;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

public class PlayerThreadImpl implements IPlayerThread {

    private static final String TAG = "PlayerThreadImpl";

    /**
     * The instance hash, prefixed to every log line so that entries from different player
     * instances can be told apart.
     */
    private String LOG_PREFIX;

    private PddHandler mMainPddHandler;
    private PddHandler mExternalPddHandler;

    private ThreadApi.PlayerThreadHandle mWorkHandler;
    private ThreadApi.PlayerThreadHandle mExternalHandler;
    private ThreadApi.PlayerThreadHandle mMainHandler;

    private HandlerThread mWorkThread;
    private PddHandler mWorkPddHandler;

    /**
     * One lock per handler, fair so that waiting callers are served in arrival order. doRelease
     * takes each lock before nulling the handler it guards.
     */
    private ReentrantLock mWorkLock = new ReentrantLock(true);
    private ReentrantLock mExternalLock = new ReentrantLock(true);
    private ReentrantLock mMainLock = new ReentrantLock(true);

    /**
     * Volatile so runOnWorkThread can see a release made on another thread without taking a lock.
     * Only runOnWorkThread checks this flag.
     */
    private volatile boolean mHasReleased = false;

    public PlayerThreadImpl() {
        LOG_PREFIX = "" + SafeUtil.hashCodeOf(this);
        PlayerLogger.i(TAG, LOG_PREFIX, "constructor ");

        mMainPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, Looper.getMainLooper()).build();

        // The external thread is whichever thread constructs this object, falling back to the main
        // looper when that thread has no looper.
        mExternalPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK,
                Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).build();

        if (mWorkThread == null) {
            mWorkThread = ThreadPool.getInstance().createSubBizHandlerThread(SubThreadBiz.PlayerSdk);
            mWorkPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, mWorkThread.getLooper()).build();
        }
    }

    @Override
    public void runOnWorkThread(Runnable r) {
        runOnWorkThread(r, 0);
    }

    @Override
    public void runOnWorkThread(Runnable r, long delay) {
        if (r == null) {
            return;
        }
        if (mHasReleased) {
            return;
        }

        boolean callRun = false;
        PddHandler workPddHandler = mWorkPddHandler;
        // Fast path without the lock: if the caller is already on the worker thread and there is
        // no delay, the task runs at once, ahead of any tasks already queued there.
        if (workPddHandler != null && Looper.myLooper() == workPddHandler.getLooper() && delay <= 0) {
            callRun = true;
        } else {
            try {
                mWorkLock.lock();
                // Checked again under the lock because doRelease may have nulled the handler after
                // the flag check. In that case the task is dropped.
                if (mWorkPddHandler != null) {
                    mWorkPddHandler.postDelayed("PlayerThreadImpl#runOnWorkThread", r, delay);
                }
            } finally {
                mWorkLock.unlock();
            }
        }

        // Runs outside the lock so that a long task does not block release or other callers.
        if (callRun) {
            r.run();
        }
    }

    @Override
    public void runOnExternalThread(Runnable r) {
        runOnExternalThread(r, 0);
    }

    /**
     * Has no released-flag check. After release the handler is null, so the task neither runs nor
     * is posted, even when the caller is on the external thread.
     */
    @Override
    public void runOnExternalThread(Runnable r, long delay) {
        if (r == null) {
            return;
        }

        boolean callRun = false;
        try {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                if (Looper.myLooper() == mExternalPddHandler.getLooper() && delay <= 0) {
                    callRun = true;
                } else {
                    mExternalPddHandler.postDelayed("PlayerThreadImpl#runOnExternalThread", r, delay);
                }
            }
        } finally {
            mExternalLock.unlock();
        }
        if (callRun) {
            r.run();
        }
    }

    @Override
    public void runOnMainThread(Runnable r) {
        runOnMainThread(r, 0);
    }

    @Override
    public void runOnMainThread(Runnable r, long delay) {
        if (r == null) {
            return;
        }
        boolean callRun = false;
        try {
            mMainLock.lock();
            if (mMainPddHandler != null) {
                // Compares against the main looper directly rather than the handler's looper; both
                // are the same looper.
                if (Looper.myLooper() == Looper.getMainLooper() && delay <= 0) {
                    callRun = true;
                } else {
                    mMainPddHandler.postDelayed("PlayerThreadImpl#runOnMainThread", r, delay);
                }
            }
        } finally {
            mMainLock.unlock();
        }
        if (callRun) {
            r.run();
        }
    }



    @Override
    public void release() {
        PlayerLogger.i(TAG, LOG_PREFIX, "release");
        doRelease();
    }

    /**
     * Releases an instance that was never released explicitly, so the worker thread still quits on
     * collection. A second doRelease call is harmless because each step checks for null first.
     */
    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i(TAG, LOG_PREFIX, "finalize");
        doRelease();
        super.finalize();
    }

    private void doRelease() {
        PlayerLogger.i(TAG, LOG_PREFIX, "doRelease");
        // Set before any lock is taken, so new worker posts stop immediately even while doRelease
        // waits for the locks.
        mHasReleased = true;
        try {
            mMainLock.lock();
            if (mMainPddHandler != null) {
                mMainPddHandler.removeCallbacksAndMessages(null);
                mMainPddHandler = null;
            }
        } finally {
            mMainLock.unlock();
        }

        try {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                mExternalPddHandler.removeCallbacksAndMessages(null);
                mExternalPddHandler = null;
            }
        } finally {
            mExternalLock.unlock();
        }

        try {
            mWorkLock.lock();
            if (mWorkPddHandler != null) {
                mWorkPddHandler.removeCallbacksAndMessages(null);
                mWorkPddHandler = null;
            }
            if (mWorkThread != null) {
                // quit ends the worker looper without running messages still in its queue.
                mWorkThread.quit();
                mWorkThread = null;
                PlayerLogger.i(TAG, LOG_PREFIX, "doRelease end");
            }
        } finally {
            mWorkLock.unlock();
        }
    }

    /**
     * Static and not tied to any instance, so it keeps working after release. From a thread other
     * than main, the task goes through the pool's UI task queue.
     */
    public static void runOnUIThread(Runnable task) {
        if (task == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadPool.getInstance().uiTask(ThreadBiz.AVSDK, "PlayerThreadImpl#runOnUIThread", task);
        } else {
            task.run();
        }
    }

    /**
     * Clears pending tasks on the external and main handlers only. The worker queue is left alone,
     * and the handlers stay usable for later posts.
     */
    @Override
    public void removeAllExternalMessages() {
        try {
            mExternalLock.lock();
            if (mExternalPddHandler != null) {
                mExternalPddHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mExternalLock.unlock();
        }

        try {
            mMainLock.lock();
            if (mMainPddHandler != null) {
                mMainPddHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mMainLock.unlock();
        }
    }
}
