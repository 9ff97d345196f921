/*
 * Runs a dedicated rendering thread that owns an EGL context and surface and drives a GLRenderer
 * through its surface-created, size-changed and draw-frame callbacks. Other threads change shared
 * state under the fair lock (view surface present, size, exit, render request) and signal the
 * condition. renderLoop reacts to those flags in a fixed order and then leaves the lock to run a
 * queued event or draw a frame. surfaceCreated, onWindowResize, surfaceDestroyed and
 * requestExitAndWait block until the loop reports progress, waiting either on the main condition
 * or on a second lock and condition that the loop signals through signalSurfaceWaiters.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.opengl.EGL14;
import android.util.Log;

import com.valdanor.core.log.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderThread extends Thread implements GLThreadControl {
    /**
     * Placeholder until the constructor replaces it with the caller's tag plus this instance's
     * hash.
     */
    protected String logTag = "" + SafeCollections.hash(this);

    /**
     * Set by onWindowResize and consumed once by the loop. sizeChanged is separate: it stays true
     * until the frame drawn at the new size has been notified.
     */
    private boolean sizeDirty = false;
    /**
     * Run once on the render thread during the next render notification, then cleared.
     */
    private Runnable renderCallback = null;

    /**
     * Set to true at the start of surfaceCreated and cleared at the very end of surfaceDestroyed.
     */
    private AtomicBoolean surfaceCreatedFlag = new AtomicBoolean(false);
    /**
     * When true, a size change while renderRequested is set destroys the EGL surface, so the loop
     * creates a new one at the new size.
     */
    private AtomicBoolean surfaceRecreate = new AtomicBoolean(false);

    /**
     * FIFO queue that is only touched under the lock. The loop removes one event per pass from
     * index 0 and runs it outside the lock, before any drawing.
     */
    private ArrayList<Runnable> queuedEvents = new ArrayList<>();

    protected boolean verbose = false;
    /**
     * 0 means every blocking wait is unbounded. A positive value bounds each single wait, and a
     * wait that times out ends the blocking call with an error log.
     */
    protected int awaitTimeoutMs = 0;
    /**
     * With verbose off, the waiting and onDrawFrame logs appear only when frameCount is a multiple
     * of this value, e.g. at frames 0, 300 and 600. While no frame is drawn, frameCount stays put,
     * so a stalled loop at such a multiple logs on every wake.
     */
    protected int logInterval = 300;

    private long frameCount = 0L;

    /**
     * Differs from requestRender. It only decides, together with surfaceRecreate, whether a size
     * change tears down the EGL surface.
     */
    protected boolean renderRequested = false;
    /**
     * Guards every state flag below. The loop awaits the condition when it cannot render, and
     * callers await it when fixSfCreateAnr is off.
     */
    private final ReentrantLock lock;
    private final Condition condition;
    /**
     * Both flags are read once from the experiment config at construction and default to false
     * when the key is absent.
     */
    private boolean fixRequestExitAnr;
    private boolean fixSfCreateAnr;
    /**
     * Second lock and condition that let callers wait without holding the main lock. The loop
     * takes this lock while it holds the main lock, so code holding surfaceLock must never take
     * the main lock.
     */
    private ReentrantLock surfaceLock;
    private Condition surfaceCondition;

    /**
     * Only sets up state; nothing runs until start() calls run on the new thread.
     */
    public GLRenderThread(GLRenderer glRenderer, EglHelper eglHelper, String tag) {
        super("AVSDK#PlayerVideoRender");

        logTag = tag + "@" + SafeCollections.hash(this);

        // The lock is fair, so waiting threads get it in arrival order. This keeps the render
        // loop, which relocks on every pass, from starving callers.
        lock = new ReentrantLock(true);
        condition = lock.newCondition();
        fixRequestExitAnr = SafeFormatUtils.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_fix_request_exit_anr_7100", "false"));
        fixSfCreateAnr = SafeFormatUtils.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_fix_sf_create_anr_7050", "false"));
        surfaceLock = new ReentrantLock(true);
        surfaceCondition = surfaceLock.newCondition();
        width = 0;
        height = 0;
        // Asks for a first frame as soon as a context and a surface exist.
        requestRender = true;
        sizeChanged = false;
        this.renderer = glRenderer;
        this.eglHelper = eglHelper;
        this.pauseRequested = false;
        this.paused = false;
    }

    @Override
    public void setSurfaceView(WeakReference<GLView> weakReference) {
        boolean canUseSameSf = false;

        if (surfaceRef != null && weakReference != null) {
            if (surfaceRef.get() == weakReference.get()) {
                canUseSameSf = true;
            }
        }
        // 释放前一个持有的 surface
        if (surfaceRef != null && !canUseSameSf) {
            GLView previous = surfaceRef.get();
            if (previous != null) {
                previous.release();
            }
        }
        // Stored and then passed on to eglHelper. This runs without the lock.
        surfaceRef = weakReference;
        eglHelper.setSurfaceView(weakReference);
    }

    /**
     * 1. eglThread 线程 surface 回调
     * 2. surface 销毁或创建
     * 3. 大小变化
     * 4. 请求绘制
     */
    @Override
    public void run() {
        // Any Throwable from the loop ends the thread with a log entry instead of propagating. The
        // finally block then marks it exited, so no blocked caller keeps waiting.
        TronLog.log("GLBaseThread", "[" + logTag + "]starting tid=" + this.getId());
        try {
            renderLoop();
        } catch (Throwable thr) {
            if (!TronLog.logDisabled) Logger2.e("GLBaseThread", "[" + logTag + "]" + Log.getStackTraceString(thr));
        } finally {
            lock.lock();
            try {
                TronLog.log("GLBaseThread", "[" + logTag + "]exiting tid=" + this.getId());
                exited = true;
                // Wakes every caller waiting on the main condition; each of their loops tests
                // exited.
                condition.signalAll();
            } finally {
                lock.unlock();
            }
            // Signalled after the main lock is released, for callers that wait on
            // surfaceCondition.
            signalSurfaceWaiters();
        }
    }

    /**
     * Each outer pass runs the inner loop under the lock until an event is dequeued or canRender
     * holds, then does the work outside the lock. Local flags carry decisions across passes: a
     * frame drawn after a size change sets wantRenderNotification, which becomes
     * doRenderNotification only after that frame succeeds. The notification itself fires on the
     * next locked pass.
     */
    private void renderLoop() throws InterruptedException {
        boolean wantRenderNotification = false;
        boolean doRenderNotification = false;
        boolean swapBuffers = false;
        int w = 0;
        int h = 0;
        Runnable event = null;

        GL10 gl = null;
        boolean lostEglContext = false;
        boolean sizeChangedLocal = false;
        // Starts from no context and no surfaces. Setting running lets the blocking calls start
        // waiting.
        requestRender = true;
        haveEglContext = false;
        haveViewEglSurface = false;
        haveDummyEglSurface = false;
        this.sizeChanged = false;
        running = true;
        eglFailed = false;
        rendererCreated = false;

        try {
            while (true) {
                lock.lock();
                try {
                    while (true) {
                        // 判断退出
                        if (exitRequested) {
                            return;
                        }

                        // 处理QueuedEvent事件
                        if (!queuedEvents.isEmpty()) {
                            event = queuedEvents.remove(0);
                            break;
                        }

                        // 处理暂停请求事件
                        boolean newIsPause = false;
                        // newIsPause is true only on the pass where pausing begins, so the surface
                        // teardown below happens once per pause.
                        if (paused != pauseRequested) {
                            newIsPause = pauseRequested;
                            paused = pauseRequested;
                            condition.signalAll();
                            notifyWaitersIfNeeded();
                        }

                        // 处理Egl状态切换事件
                        if (!haveEglContext) {
                            // If creation throws, haveEglContext stays false and eglFailed wakes
                            // the waiters. The context is tried again on every later pass.
                            try {
                                eglHelper.createContext();
                                haveEglContext = true;
                                gl = (GL10) eglHelper.getGL();
                            } catch (Exception e) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]createEGLContext Exception = " + e.toString());
                                eglFailed = true;
                            }
                            condition.signalAll();
                            notifyWaitersIfNeeded();
                        }

                        // EGL 上下文丢失后释放 EglSurface 与 EglContext
                        if (lostEglContext) {
                            destroySurface();
                            releaseEglContext();
                            lostEglContext = false;
                            rendererCreated = false;
                            eglFailed = true;
                            condition.signalAll();
                            notifyWaitersIfNeeded();
                        }

                        // 进入暂停时销毁 Surface
                        if (newIsPause) {
                            if (haveViewEglSurface || haveDummyEglSurface) {
                                destroySurface();
                            }
                        }

                        // 生命周期变化 释放Surface
                        if (!haveViewSurface) {
                            if (!waitingForViewSurface) {
                                TronLog.log("GLBaseThread", "[" + logTag + "]noticed view surface lost tid=" + this.getId());
                                waitingForViewSurface = true;
                                destroySurface();
                                condition.signalAll();
                                signalSurfaceWaiters();
                            }
                        }
                        // 生命周期变化，重新获取 Surface
                        if (haveViewSurface && waitingForViewSurface) {
                            TronLog.log("GLBaseThread", "[" + logTag + "]noticed view surface acquired tid=" + this.getId());
                            waitingForViewSurface = false;
                            condition.signalAll();
                            signalSurfaceWaiters();
                        }

                        // 大小变化
                        if (sizeDirty) {
                            sizeDirty = false;
                            w = width;
                            h = height;
                            sizeChangedLocal = true;
                            if (surfaceRecreate.get()) {
                                if (renderRequested) {
                                    destroySurface();
                                }
                            }
                            this.sizeChanged = true;
                        }

                        // With a view surface, a window EGL surface is created when missing and
                        // not paused. finishedCreatingEglSurface is set even when creation fell
                        // back to a dummy surface. Without a view surface, a dummy surface is
                        // created instead.
                        if (haveViewSurface) {
                            if (!haveViewEglSurface && !paused) {
                                createEglSurface();
                                finishedCreatingEglSurface = true;
                                condition.signalAll(); // 创建完事后进行通知
                                notifyWaitersIfNeeded();
                            }
                        } else if (!haveDummyEglSurface) {
                            if (!paused) {
                                createDummyEglSurface();
                            }
                        }

                        // If neither surface exists after the attempts above, eglFailed ends the
                        // callers' waits. This repeats on each pass until a surface appears.
                        if (!paused) {
                            if (!haveViewEglSurface && !haveDummyEglSurface) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]createEGLSurface failed tid=" + this.getId());
                                eglFailed = true;
                                condition.signalAll();
                                notifyWaitersIfNeeded();
                            }
                        }

                        // Reached on the pass after a frame drawn at a new size. It clears
                        // sizeChanged and sets renderNotified, which releases onWindowResize, and
                        // runs renderCallback once.
                        if (doRenderNotification) {
                            TronLog.log("GLBaseThread", "[" + logTag + "]doRenderNotification tid=" + this.getId());
                            this.sizeChanged = false;
                            renderNotified = true;
                            if (renderCallback != null) {
                                renderCallback.run();
                                renderCallback = null;
                            }
                            condition.signalAll();
                            notifyWaitersIfNeeded();
                            doRenderNotification = false;
                        }

                        // 开始执行绘制Surface的时机
                        if (canRender()) {
                            requestRender = false;
                            condition.signalAll();
                            notifyWaitersIfNeeded();

                            if (this.sizeChanged) {
                                wantRenderNotification = true;
                            }
                            // Frames drawn to a dummy surface are never swapped.
                            if (haveViewEglSurface) {
                                swapBuffers = true;
                            }
                            break;
                        } else {
                            if (verbose || (frameCount % logInterval == 0)) {
                                TronLog.log("GLBaseThread", "[" + logTag + "]waiting tid=" + this.getId()
                                        + "\nmHaveEglContext: " + haveEglContext
                                        + "\nmHaveViewSurface: " + haveViewSurface
                                        + "\nmHaveViewEGLSurface: " + haveViewEglSurface
                                        + "\nmWaitingForViewSurface: " + waitingForViewSurface
                                        + "\nmFinishedCreatingEglSurface: " + finishedCreatingEglSurface
                                        + "\nmHaveDummyEGLSurface: " + haveDummyEglSurface
                                        + "\nmPaused: " + paused
                                        + "\nmWidth: " + width
                                        + "\nmHeight: " + height
                                        + "\nmRequestRender: " + requestRender);
                            }
                            // await releases the lock. Any signalAll wakes the loop, which
                            // re-evaluates everything from the exit check.
                            condition.await();
                        }
                    }

                    //执行时允许其他线程试图获取锁，此时如果有其他线程抢到获取锁并修改了状态的变量，则在下次加锁后可以直接读到。
                } catch (InterruptedException e) {
                    // The interrupt status is restored, and the pass continues outside the lock
                    // with whatever was decided so far.
                    Thread.currentThread().interrupt();
                } finally {
                    lock.unlock();
                }

                // 处理Event事件
                if (event != null) {
                    event.run();
                    event = null;
                    continue;
                }

                // onSurfaceCreated is called once per context, and only when eglHelper reports
                // ready. If it throws, rendererCreated is already true, so it is not retried.
                if (!rendererCreated) {
                    try {
                        if (eglHelper.isReady()) {
                            rendererCreated = true;
                            renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                        }
                    } catch (Exception e) {
                        Logger2.e("GLBaseThread", "[" + logTag + "]onSurfaceCreated failed " + e.toString());
                    }
                }

                // The pending size is cleared even if the helper was not ready or the callback
                // threw, so a missed size change waits for the next resize.
                if (sizeChangedLocal) {
                    String message = "[" + logTag + "]onSurfaceChanged(" + w + ", " + h + ")";
                    TronLog.log("GLBaseThread", message);
                    try {
                        if (eglHelper.isReady()) {
                            renderer.onSurfaceChanged(gl, w, h);
                        }
                    } catch (Exception e) {
                        Logger2.e("GLBaseThread", "[" + logTag + "]onSurfaceChanged failed " + e.toString());
                    }
                    sizeChangedLocal = false;
                }

                try {
                    // When not ready, the frame is skipped and swapBuffers and
                    // wantRenderNotification stay pending for a later pass.
                    if (!eglHelper.isReady()) {
                        continue;
                    }
                    if (verbose || (frameCount % logInterval == 0)) {
                        TronLog.log("GLBaseThread", "[" + logTag + "]onDrawFrame tid=" + this.getId());
                    }
                    renderer.onDrawFrame(gl);
                    frameCount++;

                    if (swapBuffers) {
                        try {
                            // On EGL_SUCCESS nothing is done. On EGL_CONTEXT_LOST, teardown is
                            // deferred to the next locked pass. On any other error, the EGL
                            // surface is destroyed, so the next pass recreates it while the view
                            // surface still exists.
                            int swapError = eglHelper.swap();
                            switch (swapError) {
                                case EGL14.EGL_SUCCESS:
                                    break;
                                case EGL11.EGL_CONTEXT_LOST:
                                    Logger2.e("GLBaseThread", "[" + logTag + "]egl context lost tid=" + this.getId());
                                    lostEglContext = true;
                                    break;
                                default:
                                    EglHelper.logEglError("GLBaseThread", "eglSwapBuffers", swapError);
                                    try {
                                        // Taken here because this code runs outside the main lock,
                                        // and destroySurface changes shared flags.
                                        lock.lock();
                                        destroySurface(); // 销毁 EGLSurface
                                        condition.signalAll();
                                    } finally {
                                        lock.unlock();
                                    }
                                    notifyWaitersIfNeeded();
                                    break;
                            }
                        } finally {
                            swapBuffers = false;
                        }
                    }
                } catch (Exception e) {
                    // A failed draw skips the notification step, but wantRenderNotification stays
                    // set, so it fires after a later frame succeeds.
                    Logger2.e("GLBaseThread", "[" + logTag + "]onDrawFrame failed " + e.toString());
                    continue;
                }

                // The notification is deferred to the next locked pass, so resize waiters wake
                // only after the frame at the new size has been drawn and swapped.
                if (wantRenderNotification) {
                    wantRenderNotification = false;
                    doRenderNotification = true;
                }
            }
        } finally {
            // Runs on every way out of the loop, including exceptions. run's finally sets exited
            // afterwards.
            lock.lock();
            try {
                TronLog.log("GLBaseThread", "[" + logTag + "] quit.");
                destroySurface();
                releaseEglContext();
            } finally {
                lock.unlock();
            }
            signalSurfaceWaiters();
        }
    }

    /**
     * Only with fixSfCreateAnr do surfaceCreated and onWindowResize wait on surfaceCondition.
     * Surface loss, surface return and exit signal it regardless.
     */
    private void notifyWaitersIfNeeded() {
        if (fixSfCreateAnr) {
            signalSurfaceWaiters();
        }
    }

    /**
     * The lock is held only to signal; no state is read or written under it.
     */
    private void signalSurfaceWaiters() {
        try {
            surfaceLock.lock();
            surfaceCondition.signalAll();
        } finally {
            surfaceLock.unlock();
        }
    }

    /**
     * Needs a context, one kind of EGL surface, no pause and a pending render request.
     */
    private boolean canRender() {
        return haveEglContext && (haveViewEglSurface || haveDummyEglSurface)
                && !paused && requestRender;
    }

    /**
     * A failed window surface falls back to a dummy surface. The caller still marks creation
     * finished.
     */
    private void createEglSurface() {
        if (eglHelper.createSurface()) {
            haveViewEglSurface = true;
            haveDummyEglSurface = false;
        } else {
            // 尝试创建创建失败，则进行创建 dummy 的 surface
            createDummyEglSurface();
        }
    }

    /**
     * haveViewEglSurface is cleared in both branches, so at most one of the two surface flags is
     * ever true.
     */
    private void createDummyEglSurface() {
        if (eglHelper.createDummySurface()) {
            haveDummyEglSurface = true;
        } else {
            //  dummy surface 失败
            haveDummyEglSurface = false;
        }
        haveViewEglSurface = false;
    }

    /**
     * Clears both flags no matter which surface, if any, existed.
     */
    private void destroySurface() {
        eglHelper.destroySurface();
        haveViewEglSurface = false;
        haveDummyEglSurface = false;
    }

    /**
     * Does nothing when there is no context, so repeated teardown is harmless.
     */
    private void releaseEglContext() {
        if (haveEglContext) {
            eglHelper.destroyContext();
            haveEglContext = false;
            condition.signalAll();
            notifyWaitersIfNeeded();
        }
    }

    /**
     * surface 再次创建的情况
     */
    @Override
    public void surfaceCreated() {
        // Marks the view surface present and asks for a render. It clears
        // finishedCreatingEglSurface and eglFailed so the wait reflects this attempt, then blocks
        // until the loop acknowledges the surface, finishes creating an EGL surface or fails. On
        // the first creation waitingForViewSurface is still false, so it returns right after
        // signalling.
        try {
            surfaceCreatedFlag.set(true);
            lock.lock();

            TronLog.log("GLBaseThread", "[" + logTag + "]surfaceCreated tid=" + this.getId());
            haveViewSurface = true;
            requestRender = true;
            finishedCreatingEglSurface = false;
            eglFailed = false;
            condition.signalAll();
            // With fixSfCreateAnr off, the wait happens on the main condition, whose await
            // releases the lock. Otherwise the lock is dropped first and the wait moves to
            // surfaceCondition.
            if (!fixSfCreateAnr) {
                while (running && !exited && this.waitingForViewSurface && !finishedCreatingEglSurface && !eglFailed) {
                    try {
                        if (awaitTimeoutMs > 0) {
                            boolean signalled = condition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                            if (!signalled) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]surfaceCreated await timeout");
                                break;
                            }
                        } else {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            TronLog.log("GLBaseThread", "[" + logTag + "]surfaceCreated return");
        } catch (Throwable throwable) {
            Logger2.e("GLBaseThread", "[" + logTag + "]surfaceCreated error");
        } finally {
            lock.unlock();
        }
        if (fixSfCreateAnr) {
            try {
                surfaceLock.lock();
                // These flags are read without the main lock. The loop signals surfaceCondition
                // after each change that could end this wait.
                while (running && !exited && this.waitingForViewSurface && !finishedCreatingEglSurface && !eglFailed) {
                    try {
                        if (awaitTimeoutMs > 0) {
                            boolean signalled = surfaceCondition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                            if (!signalled) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]surfaceCreated await timeout");
                                break;
                            }
                        } else {
                            surfaceCondition.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.log("GLBaseThread", "[" + logTag + "]surfaceCreated return");
            } catch (Throwable throwable) {
                Logger2.e("GLBaseThread", "[" + logTag + "]surfaceCreated error");
            } finally {
                surfaceLock.unlock();
            }
        }
    }

    @Override
    public void onWindowResize(int width, int height) {
        try {
            lock.lock();

            TronLog.log("GLBaseThread", "[" + logTag + "]onWindowResize tid = " + this.getId() + " " + width + " | " + height);
            this.width = width;
            this.height = height;
            sizeDirty = true;
            requestRender = true;
            renderNotified = false;
            eglFailed = false;

            // 看场景，如果在当前 EglThread 中执行则直接返回，否则将会等待，直到间接调用 render() 渲染之后
            if (Thread.currentThread() == this) {
                return;
            }
            condition.signalAll();
            if (!fixSfCreateAnr) {
                // After the frame is drawn, requestRender is false, but sizeChanged keeps the wait
                // alive until the notification pass sets renderNotified.
                while (running && !exited && !paused && (requestRender || (sizeChanged && haveViewSurface)) && !renderNotified && !eglFailed) {
                    try {
                        if (awaitTimeoutMs > 0) {
                            boolean signalled = condition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                            if (!signalled) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]onWindowResize await timeout");
                                break;
                            }
                        } else {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            TronLog.log("GLBaseThread", "[" + logTag + "]onWindowResize return");
        } catch (Throwable throwable) {
            Logger2.e("GLBaseThread", "[" + logTag + "]onWindowResize error");
        } finally {
            lock.unlock();
        }
        if (fixSfCreateAnr) {
            try {
                surfaceLock.lock();
                while (running && !exited && !paused && (requestRender || (sizeChanged && haveViewSurface)) && !renderNotified && !eglFailed) {
                    try {
                        if (awaitTimeoutMs > 0) {
                            boolean signalled = surfaceCondition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                            if (!signalled) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]onWindowResize await timeout");
                                break;
                            }
                        } else {
                            surfaceCondition.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.log("GLBaseThread", "[" + logTag + "]onWindowResize return");
            } catch (Throwable throwable) {
                Logger2.e("GLBaseThread", "[" + logTag + "]onWindowResize error");
            } finally {
                surfaceLock.unlock();
            }
        }
    }

    /**
     * surface 销毁的情况
     */
    @Override
    public void surfaceDestroyed() {
        try {
            lock.lock();
            TronLog.log("GLBaseThread", "[" + logTag + "]surfaceDestroyed tid=" + this.getId());
            haveViewSurface = false;
            requestRender = false;
            condition.signalAll();
        } catch (Throwable throwable) {
            Logger2.e("GLBaseThread", "[" + logTag + "]surfaceDestroyed error");
        } finally {
            lock.unlock();
        }
        try {
            surfaceLock.lock();
            while (running && !exited && !waitingForViewSurface) {
                try {
                    if (awaitTimeoutMs > 0) {
                        boolean signalled = surfaceCondition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                        if (!signalled) {
                            Logger2.e("GLBaseThread", "[" + logTag + "]surfaceDestroyed await timeout");
                            break;
                        }
                    } else {
                        surfaceCondition.await();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            TronLog.log("GLBaseThread", "[" + logTag + "]surfaceDestroyed return");
        } finally {
            surfaceLock.unlock();
        }
        surfaceCreatedFlag.set(false);
    }

    /**
     * 外部请求退出
     */
    public void requestExitAndWait() {
        try {
            lock.lock();

            TronLog.log("GLBaseThread", "[" + logTag + "]requestExitAndWait tid=" + this.getId());
            exitRequested = true;
            condition.signalAll();
        } catch (Throwable throwable) {
            Logger2.e("GLBaseThread", "[" + logTag + "]requestExitAndWait error");
        } finally {
            lock.unlock();
        }
        if (!fixRequestExitAnr) {
            try {
                surfaceLock.lock();
                while (running && !exited) {
                    try {
                        if (awaitTimeoutMs > 0) {
                            boolean signalled = surfaceCondition.await(awaitTimeoutMs, TimeUnit.MILLISECONDS);
                            if (!signalled) {
                                Logger2.e("GLBaseThread", "[" + logTag + "]requestExitAndWait await timeout");
                                break;
                            }
                        } else {
                            surfaceCondition.await();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                TronLog.log("GLBaseThread", "[" + logTag + "]requestExitAndWait return");
            } finally {
                surfaceLock.unlock();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        TronLog.log("GLBaseThread", "[" + logTag + "]finalize");
    }

    private WeakReference<GLView> surfaceRef;
    /**
     * Set when the loop starts. Together with exited, it gates every blocking wait, so calls made
     * before the thread starts never block.
     */
    private boolean running;
    private boolean rendererCreated;
    private boolean exitRequested;
    /**
     * Set in run's finally under the lock, after the surface and context are released.
     */
    private boolean exited;
    private boolean pauseRequested;
    private boolean paused;
    private boolean haveEglContext;
    private boolean haveViewSurface;
    /**
     * The loop's acknowledgment that the view surface is gone; cleared once the surface is back.
     */
    private boolean waitingForViewSurface;
    private boolean haveViewEglSurface;
    private boolean haveDummyEglSurface;
    /**
     * Reset by surfaceCreated and set by the loop after an attempt at a window surface.
     */
    private boolean finishedCreatingEglSurface; // 当前surface 是否创建完成
    /**
     * Set by the loop on context or surface failure to end callers' waits; cleared by
     * surfaceCreated and onWindowResize.
     */
    private boolean eglFailed;

    /**
     * True from the moment the loop picks up a new size until the render notification.
     */
    private boolean sizeChanged;
    /**
     * Set on the notification pass; cleared by onWindowResize.
     */
    private boolean renderNotified;
    private boolean requestRender;
    private int width;
    private int height;

    private GLRenderer renderer;
    private EglHelper eglHelper;
}
