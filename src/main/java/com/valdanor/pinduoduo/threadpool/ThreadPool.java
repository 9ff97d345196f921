/*
 * Gives the process one ThreadPool object that passes nearly every call to a ThreadPoolManager2
 * implementation chosen in the static initializer. Calling getInstance first initializes
 * ThreadPool, which runs loadImplementation and sets implementationClass; only then does
 * InstanceHolder build the single instance, whose constructor creates the delegate reflectively.
 * Each overriding method forwards its arguments unchanged and returns the delegate's result. The
 * rest are aliases for delegate calls plus a few local helpers for thread checks, thread naming
 * and starting a HandlerThread.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Threadpool service locator.
 */
public class ThreadPool implements ThreadPoolManager2 {
    /**
     * Declared without an initializer and assigned only by loadImplementation, which runs in the
     * static block at the end of the class before any instance can be built.
     */
    private static Class<? extends ThreadPoolManager2> implementationClass;
    // 实现类接口
    private ThreadPoolManager2 delegate;

    /**
     * The JVM initializes this holder once, on the first getInstance call, so the constructor runs
     * at most once even when several threads call first; if the constructor throws, later accesses
     * fail with NoClassDefFoundError.
     */
    private static class InstanceHolder {
        static ThreadPool instance = new ThreadPool();
    }



    /**
     * Get the ThreadPool instance.
     */
    public static ThreadPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Same instance as getInstance.
     */
    public static ThreadPool instance() {
        return getInstance();
    }

    /**
     * newInstance needs an accessible no-argument constructor; any Throwable, including one thrown
     * by that constructor, is swallowed, leaving delegate null so the check below throws.
     */
    private ThreadPool() {
        try {
            // Instantiate the implementation class and delegate to it
            delegate = implementationClass.newInstance();
        } catch (Throwable e) {
        }
        if (delegate == null) {
            throw new IllegalStateException("No implementation found for threadpool");
        }
        // Runs only after delegate is known to be non-null.
        postInit();
    }

    /**
     * This and the deprecated methods that follow add no checks of their own, so null arguments,
     * failures and the meaning of each singleton flag are entirely the delegate's.
     */
    @Deprecated
    @Override
    public ThreadFactory obtainThreadFactory(ThreadBiz bizCode, String name) {
        return delegate.obtainThreadFactory(bizCode, name);
    }

    @Deprecated
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz bizCode, String name) {
        return delegate.obtainBizHandlerThread(bizCode, name);
    }

    @Deprecated
    @Override
    public void destroyBizHandlerThread(ThreadBiz bizCode, String name) {
        delegate.destroyBizHandlerThread(bizCode, name);
    }

    @Deprecated
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz, boolean singleton) {
        return delegate.obtainBizHandlerThread(biz, singleton);
    }

    @Deprecated
    @Override
    public HandlerThread obtainBizHandlerThread(ThreadBiz biz) {
        return delegate.obtainBizHandlerThread(biz);
    }

    @Deprecated
    @Override
    public Handler newWorkerHandler2(ThreadBiz biz, String name) {
        return delegate.newWorkerHandler2(biz, name);
    }

    @Deprecated
    @Override
    public Handler getWorkerHandler2(ThreadBiz biz) {
        return delegate.getWorkerHandler2(biz);
    }

    @Deprecated
    @Override
    public Handler newMainHandler2(ThreadBiz biz, String name) {
        return delegate.newMainHandler2(biz, name);
    }

    @Deprecated
    @Override
    public Handler getMainHandler2(ThreadBiz biz) {
        return delegate.getMainHandler2(biz);
    }

    @Deprecated
    @Override
    public Handler newHandler2(ThreadBiz biz, Looper looper, String name) {
        return delegate.newHandler2(biz, looper, name);
    }

    @Deprecated
    @Override
    public Handler newHandler2(ThreadBiz biz, Looper looper, String name, Handler.Callback callback) {
        return delegate.newHandler2(biz, looper, name, callback);
    }

    @Deprecated
    @Override
    public void destroyBizHandlerThread(ThreadBiz biz) {
        delegate.destroyBizHandlerThread(biz);
    }

    @Deprecated
    @Override
    public void destroyBizHandlerThread(ThreadBiz biz, boolean singleton) {
        delegate.destroyBizHandlerThread(biz, singleton);
    }

    /**
     * The HandleCallback and MessageConsumer overloads differ only in the callback type passed
     * through.
     */
    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback) {
        return delegate.newWorkerHandler(biz, callback);
    }



    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback, boolean singleton) {
        return delegate.newWorkerHandler(biz, callback, singleton);
    }

    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer messageConsumer) {
        return delegate.newWorkerHandler(biz, messageConsumer);
    }

    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer messageConsumer, boolean singleton) {
        return delegate.newWorkerHandler(biz, messageConsumer, singleton);
    }

    @Deprecated
    @Override
    public PddHandler getWorkerHandler(ThreadBiz biz) {
        return delegate.getWorkerHandler(biz);
    }

    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz biz) {
        return delegate.newMainHandler(biz);
    }

    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz biz, boolean singleton) {
        return delegate.newMainHandler(biz, singleton);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback) {
        return delegate.newHandler(biz, looper, callback);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback, boolean singleton) {
        return delegate.newHandler(biz, looper, callback, singleton);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer consumer) {
        return delegate.newHandler(biz, looper, consumer);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer consumer, boolean singleton) {
        return delegate.newHandler(biz, looper, consumer, singleton);
    }



    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz bizCode) {
        return delegate.newWorkerHandler(bizCode);
    }

    @Deprecated
    @Override
    public PddHandler newWorkerHandler(ThreadBiz bizCode, boolean singleton) {
        return delegate.newWorkerHandler(bizCode, singleton);
    }

    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz bizCode, PddHandler.HandleCallback callback) {
        return delegate.newMainHandler(bizCode, callback);
    }



    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz bizCode, PddHandler.HandleCallback callback, boolean singleton) {
        return delegate.newMainHandler(bizCode, callback, singleton);
    }

    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz bizCode, PddHandler.MessageConsumer messageConsumer) {
        return delegate.newMainHandler(bizCode, messageConsumer);
    }

    @Deprecated
    @Override
    public PddHandler newMainHandler(ThreadBiz bizCode, PddHandler.MessageConsumer messageConsumer, boolean singleton) {
        return delegate.newMainHandler(bizCode, messageConsumer, singleton);
    }

    @Deprecated
    @Override
    public PddHandler getMainHandler(ThreadBiz bizCode) {
        return delegate.getMainHandler(bizCode);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz bizCode, Looper looper) {
        return delegate.newHandler(bizCode, looper);
    }

    @Deprecated
    @Override
    public PddHandler newHandler(ThreadBiz bizCode, Looper looper, boolean singleton) {
        return delegate.newHandler(bizCode, looper, singleton);
    }

    /**
     * Returns true if current thread is main thread.
     */
    public static boolean isMainThread() {
        // Stays false when reading the loopers throws.
        boolean isMainThread = false;
        try {
            // myLooper returns null on a thread without a prepared looper, so such a thread
            // compares unequal and is reported as not main.
            isMainThread = Looper.getMainLooper() == Looper.myLooper();
        } catch (Throwable e) {
        }
        return isMainThread;
    }

    /**
     * <p>
     * 添加主线程空闲任务
     */
    @Override
    public void addMainIdleHandler(MainIdleTask mainIdleHandler) {
        delegate.addMainIdleHandler(mainIdleHandler);
    }

    @Override
    public void removeMainIdleHandler(MainIdleTask mainIdleHandler) {
        delegate.removeMainIdleHandler(mainIdleHandler);
    }

    /**
     * Has no TimeUnit parameter, so the delegate alone decides the unit of time.
     */
    @Override
    public void addMainIdleHandler(MainIdleTask mainIdleHandler, long time) {
        delegate.addMainIdleHandler(mainIdleHandler, time);
    }

    /**
     * Get handler thread by given biz and thread name.
     */
    @Override
    public HandlerThread getSubBizHandlerThread(SubThreadBiz subThreadBiz, String threadName) {
        // Looks up a handler thread by sub-biz and name; whether a missing one is created or null
        // is returned is the delegate's choice.
        return delegate.getSubBizHandlerThread(subThreadBiz, threadName);
    }

    /**
     * Create a handler thread bind to a given biz code.
     */
    @Override
    public HandlerThread createSubBizHandlerThread(SubThreadBiz bizCode) {
        return delegate.createSubBizHandlerThread(bizCode);
    }

    /**
     * Create a thread bind to a given biz code.
     *
     * @param bizCode  bind thread to biz
     * @param runnable target runnable
     */
    @Override
    public Thread createSubBizThread(SubThreadBiz bizCode, Runnable runnable) {
        return delegate.createSubBizThread(bizCode, runnable);
    }

    /**
     * Create a thread bind to a given biz code.
     *
     * @param bizCode     target biz
     * @param runnable    target runnable
     * @param useThreadId use thread id in thread name
     */
    @Override
    public Thread createSubBizThread(SubThreadBiz bizCode, Runnable runnable, boolean useThreadId) {
        // The useThreadId flag is passed through and affects naming only as the delegate applies
        // it.
        return delegate.createSubBizThread(bizCode, runnable, useThreadId);
    }

    /**
     * Destroy handler thread belong to the given biz code.
     */
    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subThreadBiz, String threadName) {
        // Pairs with createSubBizHandlerThread and getSubBizHandlerThread, keyed by sub-biz and
        // thread name.
        delegate.destroySubBizHandlerThread(subThreadBiz, threadName);
    }

    /**
     * ****以下接口都将被废弃，请使用createSubBizHandlerThread和destroySubBizHandlerThread接口管理线程
     */
    @Deprecated
    @Override
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subThreadBiz) {
        return delegate.obtainSubBizHandlerThread(subThreadBiz);
    }

    @Deprecated
    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subThreadBiz) {
        delegate.destroySubBizHandlerThread(subThreadBiz);
    }

    @Deprecated
    @Override
    public HandlerThread obtainSubBizHandlerThread(SubThreadBiz subThreadBiz, boolean singleton) {
        return delegate.obtainSubBizHandlerThread(subThreadBiz, singleton);
    }

    @Deprecated
    @Override
    public void destroySubBizHandlerThread(SubThreadBiz subThreadBiz, boolean singleton) {
        delegate.destroySubBizHandlerThread(subThreadBiz, singleton);
    }

    @Deprecated
    @Override
    public PddExecutor obtainExecutor(ThreadBiz biz) {
        return delegate.obtainExecutor(biz);
    }

    @Deprecated
    @Override
    public PddExecutor obtainSubExecutor(SubThreadBiz biz) {
        return delegate.obtainSubExecutor(biz);
    }

    /**
     * Get sub-biz executor with given maximum size and priority.
     */
    @Override
    public PddExecutor obtainCustomPriorityExecutor(SubThreadBiz biz, int maxThreadSize, int coreThreadSize, int priority, boolean timeout) {
        // The four sizing and priority values reach the delegate unvalidated, so a core size above
        // the maximum is not rejected here.
        return delegate.obtainCustomPriorityExecutor(biz, maxThreadSize, coreThreadSize, priority, timeout);
    }

    /**
     * Non-deprecated alias that calls obtainSubExecutor directly, so it returns whatever that
     * deprecated method returns.
     */
    public PddExecutor getSubBizExecutor(SubThreadBiz biz) {
        return delegate.obtainSubExecutor(biz);
    }

    /**
     * Get executor provider for sub-biz scheduled executor.
     */
    public PddScheduledExecutor getSubBizScheduledExecutor(SubThreadBiz biz) {
        // Alias for obtainSubScheduledExecutor, exposed without the deprecation mark.
        return delegate.obtainSubScheduledExecutor(biz);
    }

    @Deprecated
    @Override
    public PddScheduledExecutor obtainScheduledExecutor(ThreadBiz biz) {
        return delegate.obtainScheduledExecutor(biz);
    }

    @Deprecated
    @Override
    public PddScheduledExecutor obtainSubScheduledExecutor(SubThreadBiz biz) {
        return delegate.obtainSubScheduledExecutor(biz);
    }

    /**
     * Schedule runnable delay task.
     *
     * @param biz      biz belongs to.
     * @param unique   unique id for this task.
     * @param runnable the task code.
     * @param delay    delay time.
     * @param unit     time unit.
     * @return ScheduledFuture
     * @deprecated use {@link #delayTask(ThreadBiz, String, Runnable, long)}
     */
    @Deprecated
    @Override
    public ScheduledFuture<?> scheduleTask(ThreadBiz biz, String unique, Runnable runnable, long delay, TimeUnit unit) {
        // Unlike delayTask, this overload takes an explicit TimeUnit rather than milliseconds.
        return delegate.scheduleTask(biz, unique, runnable, delay, unit);
    }

    /**
     * Schedule callable delay task.
     *
     * @param biz      biz belongs to.
     * @param unique   unique id for this task.
     * @param callable the task code.
     * @param delay    delay time.
     * @param unit     time unit.
     * @return ScheduledFuture
     * @deprecated use {@link #delayTask(ThreadBiz, String, Callable, long)}
     */
    @Deprecated
    @Override
    public <V> Future<V> scheduleTask(ThreadBiz biz, String unique, Callable<V> callable, long delay, TimeUnit unit) {
        return delegate.scheduleTask(biz, unique, callable, delay, unit);
    }

    /**
     * The delay is in milliseconds, so a 2-second delay is passed as 2000.
     */
    @Override
    public <V> Future<V> delayTask(ThreadBiz bizCode, String uniqueId, Callable<V> callable, long delayInMilliseconds) {
        return delegate.delayTask(bizCode, uniqueId, callable, delayInMilliseconds);
    }

    @Deprecated
    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String unique, Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        // Kept for callers that pass a TimeUnit; periodTask takes no unit.
        return delegate.scheduleWithFixedDelay(biz, unique, runnable, initialDelay, delay, unit);
    }

    /**
     * Schedule runnable task periodically.
     *
     * @param biz          biz belongs to.
     * @param unique       unique id for this task.
     * @param runnable     the task code.
     * @param initialDelay initial delay.
     * @param period       delta interval of task executions.
     * @return ScheduledFuture
     */
    @Override
    public ScheduledFuture<?> periodTask(ThreadBiz biz, String unique, Runnable runnable, long initialDelay, long period) {
        // No TimeUnit parameter here, so the delegate fixes the unit of initialDelay and period.
        return delegate.periodTask(biz, unique, runnable, initialDelay, period);
    }

    @Override
    public void ioTask(ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        // runTask, postTask and execute below all end up in this same delegate call.
        delegate.ioTask(bizCode, uniqueId, runnable);
    }

    @Deprecated
    @Override
    public void ioTaskDelay(ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        delegate.ioTaskDelay(bizCode, uniqueId, runnable, delayInMilliseconds);
    }

    @Override
    public ScheduledFuture<?> delayTask(ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        // The Runnable form returns a ScheduledFuture, while the Callable form above returns a
        // plain Future.
        return delegate.delayTask(bizCode, uniqueId, runnable, delayInMilliseconds);
    }

    /**
     * Get default io executor provider.
     */
    @Deprecated
    @Override
    public PddExecutor obtainIoExecutor() {
        return delegate.obtainIoExecutor();
    }

    /**
     * Get default compute executor provider.
     */
    @Deprecated
    @Override
    public PddExecutor obtainComputeExecutor() {
        return delegate.obtainComputeExecutor();
    }

    @Override
    public PddExecutor getComputeExecutor() {
        // Non-deprecated counterpart of obtainComputeExecutor; both go to separate delegate
        // methods.
        return delegate.getComputeExecutor();
    }

    @Deprecated
    public PddScheduledExecutor getSingleExecutor () {
        // Calls obtainSingleExecutor rather than a distinct delegate method, so both names yield
        // the same result.
        return delegate.obtainSingleExecutor();
    }

    @Override
    public PddExecutor getIoExecutor() {
        // Non-deprecated counterpart of obtainIoExecutor.
        return delegate.getIoExecutor();
    }

    /**
     * Get default single executor provider.
     */
    @Deprecated
    @Override
    public PddScheduledExecutor obtainSingleExecutor() {
        return delegate.obtainSingleExecutor();
    }

    /**
     * Get default schedule executor provider.
     */
    @Deprecated
    @Override
    public PddScheduledExecutor obtainScheduledExecutor() {
        return delegate.obtainScheduledExecutor();
    }

    @Override
    public PddScheduledExecutor getScheduledExecutor() {
        // Non-deprecated counterpart of obtainScheduledExecutor.
        return delegate.getScheduledExecutor();
    }

    @Deprecated
    @Override
    public void singleTask(ThreadBiz bizCode, String uniqueId,Runnable runnable) {
        // Routes a task to the delegate's single-thread path with the same biz and id shape as
        // ioTask.
        delegate.singleTask(bizCode, uniqueId,runnable);
    }

    @Deprecated
    public PddScheduledExecutor getSubBizSingleExecutor(SubThreadBiz biz) {
        // Same delegate call as obtainSubSingleExecutor and singleThread.
        return delegate.obtainSubSingleExecutor(biz);
    }
    @Deprecated
    @Override
    public PddScheduledExecutor obtainSingleExecutor (ThreadBiz biz) {
        return delegate.obtainSingleExecutor(biz);
    }

    @Deprecated
    @Override
    public PddScheduledExecutor obtainSubSingleExecutor(SubThreadBiz biz) {
        return delegate.obtainSubSingleExecutor(biz);
    }


    /**
     * Internal things go below, DO NOT call these methods.
     */
    @Override
    public List<Object> getThreadPoolStats() {
        // The element type is Object, so callers must know the delegate's concrete stats type.
        return delegate.getThreadPoolStats();
    }

    @Override
    public void beginTrackTasks(Scenario scenario) {
        // This class keeps no tracking state; matching a begin with endTrackTasks or stopTracks
        // for the same Scenario is left to the delegate.
        delegate.beginTrackTasks(scenario);
    }

    @Override
    public TrackSnapshot endTrackTasks(Scenario scenario) {
        // Returns a TrackSnapshot, whereas stopTracks returns the raw queue of tracked objects.
        return delegate.endTrackTasks(scenario);
    }

    @Override
    public Queue<Object> stopTracks(Scenario scenario) {
        return delegate.stopTracks(scenario);
    }

    @Override
    public void uiTask(ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        // The main-thread counterpart of ioTask, with the same biz and unique-id arguments.
        delegate.uiTask(bizCode, uniqueId, runnable);
    }

    @Override
    public void uiTaskDelay(ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        // The delay is in milliseconds, as in delayTask.
        delegate.uiTaskDelay(bizCode, uniqueId, runnable, delayInMilliseconds);
    }

    @Override
    public void removeUiTask(Runnable runnable) {
        // Removal is by Runnable only, so the instance passed must be the same one given to uiTask
        // or uiTaskDelay.
        delegate.removeUiTask(runnable);
    }

    @Deprecated
    @Override
    public void uiTaskWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        delegate.uiTaskWithView(view, bizCode, uniqueId, runnable);
    }

    @Deprecated
    @Override
    public void uiTaskDelayWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        delegate.uiTaskDelayWithView(view, bizCode, uniqueId, runnable, delayInMilliseconds);
    }

    @Override
    public ViewTask postTaskWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        // The returned ViewTask is what removeCallbacksWithView needs to cancel the post.
        return delegate.postTaskWithView(view, bizCode, uniqueId, runnable);
    }
    @Override
    public ViewTask postDelayTaskWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        return delegate.postDelayTaskWithView(view, bizCode, uniqueId, runnable, delayInMilliseconds);
    }
    @Override
    public ViewTask postOnAnimationWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        // Animation-timed variant; the same ViewTask cancel path applies.
        return delegate.postOnAnimationWithView(view, bizCode, uniqueId, runnable);
    }
    @Override
    public ViewTask postOnAnimationDelayedWithView(View view, ThreadBiz bizCode, String uniqueId, Runnable runnable, long delayInMilliseconds) {
        return delegate.postOnAnimationDelayedWithView(view, bizCode, uniqueId, runnable, delayInMilliseconds);
    }

    @Override
    public boolean removeCallbacksWithView(View view, ViewTask viewTask) {
        // The boolean result comes from the delegate and reports whether the removal took effect.
        return delegate.removeCallbacksWithView(view, viewTask);
    }

    @Override
    public void computeTask(ThreadBiz bizCode, String uniqueId, Runnable runnable) {
        // Unlike ioTask it goes to the delegate's compute path.
        delegate.computeTask(bizCode, uniqueId, runnable);
    }

    /**
     * runTask, postTask and execute are other names for ioTask.
     */
    public void runTask(ThreadBiz biz, String name, Runnable runnable) {
        // Passes the name as ioTask's uniqueId.
        delegate.ioTask(biz, name, runnable);
    }

    public void postTask(ThreadBiz biz, String name, Runnable runnable) {
        delegate.ioTask(biz, name, runnable);
    }

    public void execute(ThreadBiz biz, String name, Runnable runnable) {
        delegate.ioTask(biz, name, runnable);
    }

    /**
     * Alias for the deprecated Runnable scheduleTask, keeping its TimeUnit form.
     */
    public ScheduledFuture<?> schedule(ThreadBiz biz, String name, Runnable runnable, long delay, TimeUnit unit) {
        return delegate.scheduleTask(biz, name, runnable, delay, unit);
    }

    /**
     * The one-thread executor of the named sub biz (see ThreadName).
     */
    public PddScheduledExecutor singleThread(SubThreadBiz name) {
        // Returns the same executor as obtainSubSingleExecutor for that sub-biz.
        return delegate.obtainSubSingleExecutor(name);
    }

    /**
     * A new started HandlerThread with the given name; the caller quits it.
     */
    public HandlerThread newHandlerThread(ThreadBiz biz, String name) {
        // The thread is neither named after biz nor tracked by the delegate, so only the caller
        // can quit it and nothing else will.
        HandlerThread thread = new HandlerThread(name);
        // Started before returning so the caller can call getLooper at once.
        thread.start();
        return thread;
    }

    public void runNonBlockTask(SubThreadBiz biz, String name, Runnable task) {
        // The shorter overload always passes zeroTime as false.
        delegate.runNonBlockTask(biz, name, task, false);
    }

    @Override
    public void runNonBlockTask(SubThreadBiz bizCode, String uniqueId, Runnable runnable, boolean zeroTime) {
        delegate.runNonBlockTask(bizCode, uniqueId, runnable, zeroTime);
    }

    /**
     * Get the smart executor for a given sub biz.
     */
    @Override
    public SmartExecutor getSmartExecutor(SubThreadBiz biz) {
        return delegate.getSmartExecutor(biz);
    }

    public static void setCurrentThreadName(ThreadBiz biz, String name) {
        setThreadName(Thread.currentThread(), biz, name);
    }

    public static void setThreadName(Thread t, ThreadBiz biz, String name) {
        // replaceAll takes a regular expression, so the escaped pattern matches literal dots: a
        // short name "X" and name "a.b.c" give "X#a-b-c"; a null name throws NullPointerException.
        t.setName(biz.getShortName() + "#" + name.replaceAll("\\.", "-"));
    }

    @Override
    public ThreadPoolPlaceholder getCurrentThreadTask(long threadId) {
        // Takes a thread id such as Thread.getId returns, not a Thread object.
        return delegate.getCurrentThreadTask(threadId);
    }

    @Override
    public BadCaseRecord consumeBadCaseRecord() {
        // The name suggests a read that removes the record, but whether it does is the delegate's
        // behaviour.
        return delegate.consumeBadCaseRecord();
    }

    private static void loadImplementation() {
        // The only assignment of implementationClass, so the delegate is always built from
        // ThreadManager-style class ThreadPoolManager.
        implementationClass = ThreadPoolManager.class;
    }

    /**
     * Has no body and is called once, as the last step of the constructor.
     */
    private void postInit() {
    }

    static {
        // Static initializers run in textual order, but no earlier static code reads
        // implementationClass, and the constructor cannot run before this block completes.
        loadImplementation();
    }
}
