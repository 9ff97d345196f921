/*
 * Gives APM code one process-wide place to schedule work. Tasks either go straight to the shared
 * worker pool or are first queued on a lazily created worker-thread handler and then passed to
 * that pool. Handlers for other loopers, and dedicated handler threads, can also be obtained here.
 * Every thread and handler comes from the shared thread pool under the Papm business tags.
 */
package com.valdanor.pinduoduo.apm.common.thread;

import android.os.HandlerThread;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApmThreadManager {

    public enum ThreadKind {
        Caton,
        Leak
    }

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ApmThreadManager instance;

    /**
     * Maps each posted task to its wrapper until the wrapper runs; posting the same task again
     * replaces the earlier mapping.
     */
    private Map<Runnable, Runnable> pendingTasks = new ConcurrentHashMap<>();
    private final PddHandler mainHandler = ThreadPool.getInstance().getMainHandler(ThreadBiz.Papm);
    private PddHandler workHandler;

    private ApmThreadManager() {
    }

    public static ApmThreadManager getInstance() {
        if (instance == null) {
            synchronized (ApmThreadManager.class) {
                if (instance == null) {
                    instance = new ApmThreadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 在ApmWorker线程执行
     */
    public void execute(Runnable task) {
        if (task == null) {
            return;
        }

        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PapmWorker, "PapmThreadPool#apm_task_execute", task);
    }

    public PddHandler getMainHandler() {
        return mainHandler;
    }

    public void post(final Runnable task) {
        if (task == null) {
            return;
        }

        // The wrapper hops once more: the work-handler thread only drops the bookkeeping entry and
        // hands the task to the worker pool, so the task itself never runs on the handler thread.
        Runnable real = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task);
                execute(task);
            }
        };

        SafeCollections.safePut(pendingTasks, task, real);
        getWorkHandler().post("PapmThreadPool#workThread", real);
    }

    /**
     * Same as post, except that the work handler dispatches the wrapper after the given delay.
     */
    public void postDelayed(final Runnable task, long delayed) {
        if (task == null) {
            return;
        }

        Runnable real = new Runnable() {
            @Override
            public void run() {
                pendingTasks.remove(task);
                execute(task);
            }
        };

        SafeCollections.safePut(pendingTasks, task, real);
        getWorkHandler().postDelayed("PapmThreadPool#workThread", real, delayed);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler; the handler thread's
     * looper is used as soon as the thread is obtained.
     */
    public synchronized PddHandler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.PapmWorker);
            workHandler = ThreadPool.getInstance().newHandler(ThreadBiz.Papm, thread.getLooper(), true);
        }
        return workHandler;
    }

    public PddHandler newHandler(Looper looper) {
        return ThreadPool.getInstance().newHandler(ThreadBiz.Papm, looper, true);
    }

    public PddHandler newHandlerWithCallback(Looper looper, PddHandler.HandleCallback callback) {
        return ThreadPool.getInstance().newHandler(ThreadBiz.Papm, looper, callback, true);
    }

    public HandlerThread getHandlerThread(ThreadKind kind) {
        switch (kind) {
            case Caton:
                return ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.PapmCaton);
            case Leak:
                return ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.PapmLeak);
            default:
                return ThreadPool.getInstance().obtainSubBizHandlerThread(SubThreadBiz.PapmWorker);
        }
    }
}
