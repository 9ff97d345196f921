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

public interface ThreadPoolManager2 {
    /**
     * 获取io线程池
     *
     * @return 线程池
     */
    PddExecutor getIoExecutor();

    // ===== io thread
    /**
     * 在ioExecutor执行Runnable
     */
    void ioTask(ThreadBiz biz, String id, Runnable command);

    /**
     * 获取计算线程池
     *
     * @return 线程池
     */
    PddExecutor getComputeExecutor();

    // ===== compute thread
    /**
     * 在ComputeExecutor中执行Runnable
     */
    void computeTask(ThreadBiz biz, String id, Runnable command);

    /**
     * 获取延迟线程池
     *
     * @return 延迟线程池
     */
    PddScheduledExecutor getScheduledExecutor();

    /**
     * delay task in ScheduledExecutor
     *
     * @param biz      线程池业务
     * @param id       任务ID
     * @param command  任务
     * @param delay    延迟时间
     * @return ScheduledFuture
     */
    ScheduledFuture<?> delayTask(ThreadBiz biz, String id, Runnable command, long delay);

    /**
     * delay callable task in ScheduledExecutor
     *
     * @param biz      线程池业务
     * @param id       任务ID
     * @param callable 任务
     * @param delay    延迟时间
     * @return Future
     */
    <V> Future<V> delayTask(ThreadBiz biz, String id, Callable<V> callable, long delay);

    /**
     * The returned ViewTask is the handle that removeCallbacksWithView takes to cancel the post,
     * so keep it if the task may need cancelling.
     */
    ViewTask postTaskWithView(View v, ThreadBiz biz, String id, Runnable command);

    ViewTask postDelayTaskWithView(View v, ThreadBiz biz, String id, Runnable command, long delay);

    ViewTask postOnAnimationWithView(View v, ThreadBiz biz, String id, Runnable command);

    ViewTask postOnAnimationDelayedWithView(View v, ThreadBiz biz, String id, Runnable command, long delay);

    /**
     * vt should be a handle returned by one of the post*WithView methods for the same view v.
     */
    boolean removeCallbacksWithView(View v, ViewTask vt);

    /**
     * 在主线程Handler中执行Runnable
     */
    void uiTask(ThreadBiz biz, String id, Runnable command);

    /**
     * 在主线程Handler中延迟执行Runnable
     */
    void uiTaskDelay(ThreadBiz biz, String id, Runnable command, long delay);

    /**
     * 自定义的线程池执行任务
     */
    SmartExecutor getSmartExecutor(SubThreadBiz biz);

    /**
     * 创建一个子线程
     *
     * @param biz      子业务线程池
     * @param runnable 任务
     */
    Thread createSubBizThread(SubThreadBiz biz, Runnable runnable);

    /**
     * 创建一个子线程
     *
     * @param biz       子业务线程池
     * @param runnable  任务
     * @param important 是否重要
     */
    Thread createSubBizThread(SubThreadBiz biz, Runnable runnable, boolean important);

    /**
     * 获取一个子线程的HandlerThread
     *
     * @param biz 子业务线程池
     */
    HandlerThread getSubBizHandlerThread(SubThreadBiz biz, String name);

    /**
     * 创建子线程HandlerThread
     *
     * @param biz 业务
     */
    HandlerThread createSubBizHandlerThread(SubThreadBiz biz);

    /**
     * 用于标记主线程中的空闲线程任务
     *
     * @param runnable 此任务在进入Idle状态时执行
     */
    void addMainIdleHandler(MainIdleTask runnable);

    /**
     * 添加主线程空闲任务，并指定延时
     * @param runnable
     * @param delayInMills
     */
    void addMainIdleHandler(MainIdleTask runnable, long delayInMills);

    /**
     * 移除指定的空闲线程任务
     */
    void removeMainIdleHandler(MainIdleTask runnable);

    /**
     * 移除指定的由uiTask或uiTaskDelay加入主线程的任务
     *
     * @param runnable
     */
    void removeUiTask(Runnable runnable);

    /**
     * 执行非阻塞任务
     *
     * @param target 任务
     */
    void runNonBlockTask(SubThreadBiz bizThread, String id, Runnable target, boolean schedule);

    /**
     * 单线程顺序任务
     *
     * @param biz      业务
     * @param id       任务名
     * @param runnable 任务
     */
    void singleTask(ThreadBiz biz, String id, Runnable runnable);

    /**
     * No replacement is named here; postDelayTaskWithView takes the same arguments and also
     * returns a ViewTask handle.
     */
    @Deprecated
    void uiTaskDelayWithView(View v, ThreadBiz biz, String id, Runnable command, long delay);

    /**
     * No replacement is named here; postTaskWithView takes the same arguments and also returns a
     * ViewTask handle.
     */
    @Deprecated
    void uiTaskWithView(View v, ThreadBiz biz, String id, Runnable command);

    // ========================================================
    // ===== 弃用的接口
    // ========================================================
    /**
     * delay task in ScheduledExecutor
     * @see PddScheduledExecutor
     *
     * @param biz
     * @param id
     * @param command
     * @param delay
     * @param unit
     * @return ScheduledFuture
     */
    @Deprecated
    ScheduledFuture<?> scheduleTask(ThreadBiz biz, String id, Runnable command, long delay, TimeUnit unit);

    /**
     * delay task in ScheduledExecutor
     * @see PddScheduledExecutor
     *
     * @param biz
     * @param id
     * @param callable
     * @param delay
     * @param unit
     * @param <V>
     * @return ScheduledFuture
     */
    @Deprecated
    <V> Future<V> scheduleTask(ThreadBiz biz, String id, Callable<V> callable, long delay, TimeUnit unit);

    /**
     * 延时执行定期任务
     * @see PddScheduledExecutor#scheduleWithFixedDelay
     *
     * @param initialDelay the time to delay first execution
     * @param delay the delay between successive executions
     * @param unit the time unit of {@code initialDelay} and {@code delay}
     * @return ScheduledFuture
     */
    @Deprecated
    ScheduledFuture<?> scheduleWithFixedDelay(ThreadBiz biz, String id, Runnable command, long initialDelay, long delay, TimeUnit unit);

    /**
     * @see ThreadPoolManager2#getIoExecutor()
     * @return PddExecutor
     */
    @Deprecated
    PddExecutor obtainIoExecutor();

    /**
      * @see #ioTask(ThreadBiz, String, Runnable)
      */
    @Deprecated
    void ioTaskDelay(ThreadBiz biz, String id, Runnable command, long delay);

    /**
     * @see #getComputeExecutor()
     */
    @Deprecated
    PddExecutor obtainComputeExecutor();

    /**
     * @see ThreadPoolManager2#getScheduledExecutor()
     */
    @Deprecated
    PddScheduledExecutor obtainScheduledExecutor();

    /**
     * The non-deprecated overload obtainSingleExecutor(ThreadBiz) takes the business tag
     * explicitly.
     */
    @Deprecated
    PddScheduledExecutor obtainSingleExecutor();

    //=== handler
    /**
     * @see #uiTask(ThreadBiz, String, Runnable)
     * @param biz
     * @return
     */
    @Deprecated
    PddHandler getMainHandler(ThreadBiz biz);

    /**
     * The companion getWorkerHandler2 points to singleTask as its replacement.
     */
    @Deprecated
    PddHandler getWorkerHandler(ThreadBiz biz);

    // ===== handler2
    /**
     * @see #getMainHandler(ThreadBiz)
     */
    @Deprecated
    Handler getMainHandler2(ThreadBiz biz);

    /**
     * @see #singleTask(ThreadBiz, String, Runnable)
     * @param biz
     * @return
     */
    @Deprecated
    Handler getWorkerHandler2(ThreadBiz biz);

    /**
     * All newHandler, newMainHandler and newWorkerHandler overloads are deprecated; the variants
     * ending in 2 return a plain android Handler tagged by subBizName instead of a PddHandler.
     */
    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper);

    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback);

    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.HandleCallback callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer callback);

    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper, PddHandler.MessageConsumer callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newHandler(ThreadBiz biz, Looper looper, boolean handlerDispatch);

    @Deprecated
    Handler newHandler2(ThreadBiz biz, Looper looper, String subBizName);

    @Deprecated
    Handler newHandler2(ThreadBiz biz, Looper looper, String subBizName, Handler.Callback callback);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandleCallback callback);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz, PddHandler.HandleCallback callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz, PddHandler.MessageConsumer callback);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz, PddHandler.MessageConsumer callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newMainHandler(ThreadBiz biz, boolean handlerDispatch);

    @Deprecated
    Handler newMainHandler2(ThreadBiz biz, String subBizName);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.HandleCallback callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer callback);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz, PddHandler.MessageConsumer callback, boolean handlerDispatch);

    @Deprecated
    PddHandler newWorkerHandler(ThreadBiz biz, boolean handlerDispatch);

    @Deprecated
    Handler newWorkerHandler2(ThreadBiz biz, String subBizName);

    /**
     * The non-deprecated per-business executor lookups follow; the obtainSub* methods below are
     * their SubThreadBiz counterparts.
     */
    PddExecutor obtainExecutor(ThreadBiz biz);

    PddScheduledExecutor obtainScheduledExecutor(ThreadBiz biz);

    PddScheduledExecutor obtainSingleExecutor(ThreadBiz biz);

    /**
     * @see #obtainExecutor(ThreadBiz)
     */
    PddExecutor obtainSubExecutor(SubThreadBiz biz);

    PddScheduledExecutor obtainSubScheduledExecutor(SubThreadBiz biz);

    PddScheduledExecutor obtainSubSingleExecutor(SubThreadBiz biz);

    @Deprecated
    HandlerThread obtainBizHandlerThread(ThreadBiz biz);

    @Deprecated
    HandlerThread obtainSubBizHandlerThread(SubThreadBiz biz, boolean important);

    /**
     * @see #destroySubBizHandlerThread(com.valdanor.pinduoduo.threadpool.SubThreadBiz,java.lang.String)
     */
    @Deprecated
    void destroySubBizHandlerThread(SubThreadBiz biz);

    /**
     * Pairs with getSubBizHandlerThread(biz, name); pass the same name used to obtain the thread.
     */
    void destroySubBizHandlerThread(SubThreadBiz biz, String name);

    void destroySubBizHandlerThread(SubThreadBiz biz, boolean immediately);

    @Deprecated
    HandlerThread obtainBizHandlerThread(ThreadBiz biz, boolean important);

    @Deprecated
    HandlerThread obtainBizHandlerThread(ThreadBiz biz, String name);

    /**
     * The single-argument form is kept; the name-based overload below is deprecated.
     */
    void destroyBizHandlerThread(ThreadBiz biz);

    @Deprecated
    void destroyBizHandlerThread(ThreadBiz biz, String name);

    void destroyBizHandlerThread(ThreadBiz biz, boolean immediately);


    @Deprecated
    HandlerThread obtainSubBizHandlerThread(SubThreadBiz biz);

    /**
     * corePoolSize, maxPoolSize and priority are passed as given, with no range check at this
     * level.
     */
    PddExecutor obtainCustomPriorityExecutor(SubThreadBiz biz, int corePoolSize, int maxPoolSize, int priority, boolean prestart);

    ThreadFactory obtainThreadFactory(ThreadBiz biz, String name);

    /**
     * Unlike scheduleWithFixedDelay, no TimeUnit is taken, so initdelay and delay use the
     * implementation's unit.
     */
    ScheduledFuture<?> periodTask(ThreadBiz biz, String id, Runnable command, long initdelay, long delay);

    /**
     * Starts tracking for one scenario; stopTracks and endTrackTasks must be given the same
     * Scenario to read its results.
     */
    void beginTrackTasks(Scenario scenario);

    Queue<Object> stopTracks(Scenario scenario);

    TrackSnapshot endTrackTasks(Scenario scenario);

    List<Object> getThreadPoolStats();

    /**
     * The default returns null, so callers must handle null when the implementation does no
     * per-thread tracking.
     */
    default com.valdanor.pinduoduo.threadpool.ThreadPoolPlaceholder getCurrentThreadTask(long threadId) {
        return null;
    }

    /**
     * The default returns null, meaning no record is available; callers must check for it.
     */
    default com.valdanor.pinduoduo.threadpool.BadCaseRecord consumeBadCaseRecord() {
        return null;
    }
}
