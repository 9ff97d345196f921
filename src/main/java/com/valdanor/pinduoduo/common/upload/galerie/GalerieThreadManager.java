/*
 * Hands upload work to shared ThreadPool executors and keeps a lock-guarded counter that admits at
 * most two slot holders at once. initialize() fills both executors, then execute() routes each
 * task by a config switch, while executeParallelPart() uses a separate non-blocking pool and
 * ignores the slots.
 */
package com.valdanor.pinduoduo.common.upload.galerie;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * 线程管理器
 */
public class GalerieThreadManager {

    // 并发控制：当前已占用的slot数，上限为2
    private int activeParallelParts = 0;
    /**
     * Guards activeParallelParts so the check and the increment in tryAcquireSlot() happen as one
     * step.
     */
    private final Object lock = new Object();

    private SmartExecutor smartExecutor;
    private PddExecutor pddExecutor;

    /**
     * 静态内部类单例实现
     */
    private static class ManagerHolder {
        private static final GalerieThreadManager instance = new GalerieThreadManager();
    }

    /**
     * 获取单例实例
     *
     * @return GalerieThreadManager实例
     */
    public static GalerieThreadManager getInstance() {
        return ManagerHolder.instance;
    }

    /**
     * 初始化所有线程池
     * <p>
     * 必须在使用任何线程池之前调用
     */
    public void initialize() {
        pddExecutor = ThreadPool.getInstance().obtainSubExecutor(SubThreadBiz.GalerieUpload);
        smartExecutor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.GalerieUpload);
        Logger.i("Galerie.Upload.GalerieThreadManager", "GalerieThreadManager init");
    }

    /**
     * 执行任务
     *
     * @param task 任务名称
     * @param runnable Runnable
     */
    public void execute(String task, Runnable runnable) {
        // This flag is read only once, when the config singleton is built, so every call in a
        // process takes the same branch; the task name is passed on only on the smart-executor
        // path.
        if (GalerieUploadConfig.getInstance().isEnableSingleThreadpool()) {
            pddExecutor.execute(ThreadBiz.Network, "GalerieThreadManager#executeUploadTask", runnable);
        } else {
            smartExecutor.execute(task, runnable);
        }
    }

    /**
     * 执行分片任务
     *
     * @param runnable Runnable
     */
    public void executeParallelPart(Runnable runnable) {
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.GaleriePartTask, "GalerieThreadManager#executeParallelPartTask", runnable);
    }

    /**
     * 尝试获取执行slot
     *
     * @return true 获取成功，false 获取失败
     */
    public boolean tryAcquireSlot() {
        synchronized (lock) {
            // Example: with two slots held, a third call returns false and the count stays at 2
            // until a releaseSlot() brings it to 1.
            if (activeParallelParts < 2) {
                activeParallelParts++;
                return true;
            }
            return false;
        }
    }

    /**
     * 释放执行slot
     */
    public void releaseSlot() {
        synchronized (lock) {
            // Nothing checks for zero here, so each release must pair with a tryAcquireSlot() that
            // returned true to keep the count within 0..2.
            activeParallelParts--;
        }
    }
}
