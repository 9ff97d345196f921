/*
 * Process-wide singleton that runs file-system work along one of two paths, chosen on each
 * submission by ConcurrentInstallCompUtils. The legacy path queues ScheduledRunnables and runs at
 * most one at a time on a smart executor. The concurrent path queues ComponentTasks on a priority
 * executor sized to maxThreadCount, and keeps the threads above lowPriorityThreadCount for extreme
 * tasks. Each finished job lowers its counter and calls its scheduler again, so the queues drain
 * without polling. pause parks queued pauseable work on stacks, later pauseable submissions are
 * parked there as well, and resume returns all of it to the queues.
 */
package com.valdanor.pinduoduo.arch.vita.fs.executor;

import android.os.SystemClock;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.vita.fs.util.ConcurrentInstallCompUtils;
import com.valdanor.pinduoduo.arch.vita.fs.util.ConcurrentInstallThreadConfig;
import com.valdanor.pinduoduo.threadpool.PddExecutor;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class FsOperationExecutor implements PausableExecutor {

    private static volatile FsOperationExecutor instance;

    private static final String TAG = "Vita.FsOperationExecutor";

    // 控制阻塞runnable和task的启停
    private volatile boolean paused = false;

    /**
     * Fixes the legacy path to a single running runnable.
     */
    private final int maxConcurrent = 1;

    /**
     * Counts legacy runnables handed to smartExecutor that have not finished yet.
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);

    private final SmartExecutor smartExecutor;

    private final PddExecutor priorityExecutor;

    // 线程池最大线程数，同时限制正在执行的task总数
    private final int maxThreadCount = ConcurrentInstallThreadConfig.getMaxThreadCount();

    //超过lowPriorityThreadCount的线程只允许extreme类型的task执行
    private final int lowPriorityThreadCount = ConcurrentInstallThreadConfig.getLowPriorityThreadCount();

    //用于记录正在执行的task数量，normalRunning的值不能超过lowPriorityThreadCount的数
    private final AtomicInteger normalRunning = new AtomicInteger(0);

    /**
     * Counts tasks with internal priority above 1 that are running. High tasks (priority 1) count
     * under normalRunning instead.
     */
    private final AtomicInteger extremeRunning = new AtomicInteger(0);


    // 等待调度的任务
    private final PriorityQueue<ScheduledRunnable> runnableQueue = new PriorityQueue<>(10, (r1, r2) -> {

        if (r1 instanceof Comparable && r2 instanceof Comparable) {

            return r1.compareTo(r2);
        }
        return 0;
    });

    // 多线程启动，等待调度的任务
    private final PriorityQueue<ComponentTask> taskQueue = new PriorityQueue<>(10, (task1, task2) -> {

        if (task1 == null || task2 == null) {

            return 0;
        }
        return task1.compareTo(task2);
    });

    /**
     * resume pops these in reverse, but they go back into priority queues, so the comparators
     * restore the run order.
     */
    private final Stack<ScheduledRunnable> pausedRunnables = new Stack<>();

    private final Stack<ComponentTask> pausedTasks = new Stack<>();

    /**
     * Double-checked creation, with the volatile field making the fully built instance visible to
     * other threads.
     */
    public static FsOperationExecutor get() {

        if (instance == null) {
            synchronized (FsOperationExecutor.class) {
                if (instance == null) {
                    instance = new FsOperationExecutor();
                }
            }
        }

        return instance;
    }

    private FsOperationExecutor() {
        smartExecutor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.VitaFsOperation);

        priorityExecutor = ThreadPool.getInstance().obtainCustomPriorityExecutor(
                SubThreadBiz.VitaFsOperation,
                maxThreadCount,
                maxThreadCount,
                0,
                true);
    }

    /**
     * Example: with three queued runnables, the first starts and the loop stops at one running.
     * When it finishes, its finally block decrements the count and re-enters this method, which
     * starts the second.
     */
    private synchronized void scheduleRunnables() {

        while (runningCount.get() < maxConcurrent) {

            ScheduledRunnable runnable = runnableQueue.poll();

            if (runnable == null) {
                break;
            }

            Runnable future = new Runnable() {

                @Override
                public void run() {

                    long start = SystemClock.uptimeMillis();
                    Logger2.debug(TAG, "before runnable: %s", runnable);

                    try {
                        runnable.run();
                    } finally {
                        Logger2.debug(TAG, "after runnable: %s, cost: %s", runnable, SystemClock.uptimeMillis() - start);
                        // The decrement must come before the re-entry, or the next call would
                        // still see the slot as taken and start nothing.
                        runningCount.decrementAndGet();
                        scheduleRunnables();
                    }
                }
            };

            smartExecutor.execute("FsOperationExecutor#scheduleRunnable", future);

            runningCount.incrementAndGet();
        }
    }

    private synchronized void scheduleTasks() {

        /* 调度task的逻辑:
         * 每次调度task都包含剩余可用线程能否承载新的task这样的一种判断
         * 正在执行的task包含两种，一种是细分等级为extreme的task，另一种是normal的task
         * 优先级调度规则，拆解为两点
         * 1、extreme类型的task不受lowPriorityThreadCount限制，只要正在执行的task总数小于最大线程数即可直接调度
         * 2、normal类型的task只有正在执行的normal类型数量小于指定值(涉及到预留线程数量作为后续extreme的补充同时保证所有任务可用)
         */
        while (normalRunning.get() + extremeRunning.get() < maxThreadCount) {

            ComponentTask task = taskQueue.poll();

            if (task == null) {
                break;
            }

            Logger2.info(TAG, "schedule process task: %s", task.getCompId());

            // extreme 的内部优先级取自序号（从 2 起），high 为 1，normal 为 0
            if (task.getPriority() > 1) {

                Runnable future = () -> {

                    long start = SystemClock.uptimeMillis();
                    Logger2.info(TAG, "before extreme priority task: %s", task.getCompId());

                    try {
                        task.run();
                    } finally {
                        Logger2.info(TAG, "after extreme priority task: %s, cost: %s", task.getCompId(), SystemClock.uptimeMillis() - start);
                        extremeRunning.decrementAndGet();
                        scheduleTasks();
                    }
                };

                priorityExecutor.execute(ThreadBiz.BS, "FsOperationExecutor#scheduleRunnableV2", future);

                extremeRunning.incrementAndGet();
            } else {

                //超过lowPriorityThreadCount数量就不允许其他优先级线程执行
                if (normalRunning.get() >= lowPriorityThreadCount) {

                    // Puts the same task back, and the comparator returns it to the head for the
                    // next call.
                    taskQueue.offer(task);
                    Logger2.info(TAG, "normal priority task should wait, add task: %s", task.getCompId());
                    break;
                }

                Runnable future = () -> {

                    long start = SystemClock.uptimeMillis();
                    Logger2.info(TAG, "before normal priority task: %s", task.getCompId());

                    try {
                        task.run();
                    } finally {
                        Logger2.info(TAG, "after normal priority task: %s, cost: %s", task.getCompId(), SystemClock.uptimeMillis() - start);
                        normalRunning.decrementAndGet();
                        scheduleTasks();
                    }
                };

                priorityExecutor.execute(ThreadBiz.BS, "FsOperationExecutor#scheduleRunnableV2", future);

                normalRunning.incrementAndGet();
            }
        }
    }

    /**
     * Priority code 8 means extreme, 4 means high, and anything else means normal, while rank only
     * orders concurrent-path tasks. While paused, pauseable work is parked without scheduling, and
     * non-pauseable work is queued and scheduled right away.
     */
    public synchronized void submit(Runnable runnable, int priority, boolean pauseable, int rank, String compId) {

        if (ConcurrentInstallCompUtils.isConcurrentInstallEnabled(compId)) {

            ComponentTask componentTask = new ComponentTask(runnable, priority, pauseable, rank, compId);

            if (isPaused() && componentTask.isPauseable()) {
                Logger2.info(TAG, "pausedStackV2 push task: %s", compId);
                pausedTasks.push(componentTask);
            } else {
                Logger2.info(TAG, "waitingQueueV2 add task: %s", compId);
                taskQueue.add(componentTask);
                scheduleTasks();
            }
        } else {

            ScheduledRunnable tTask = new ScheduledRunnable(runnable, priority, pauseable);
            Logger2.info(TAG, "executor paused: %s, runnable pauseAble: %s", isPaused(), tTask.isPauseable());
            if (isPaused() && tTask.isPauseable()) {
                Logger2.debug(TAG, "add runnable: %s to waitingQueue", tTask);
                pausedRunnables.push(tTask);
            } else {
                Logger2.debug(TAG, "add runnable: %s to waitingQueue", tTask);
                runnableQueue.add(tTask);
                scheduleRunnables();
            }
        }
    }

    /**
     * The code 2 matches neither 8 nor 4, so it maps to internal priority 0.
     */
    public synchronized void submit(Runnable runnable, String compId) {

        // 默认 normal 优先级，rank 为 100
        submit(runnable, 2, false, 100, compId);
    }

    public synchronized void submit(Runnable runnable) {

        submit(runnable, null);
    }

    @Override
    public synchronized void pause() {

        if (paused) {
            return;
        }

        paused = true;
        Logger2.info(TAG, "pause");

        // 将未开始的task加入暂停列表
        Iterator<ScheduledRunnable> iterator = runnableQueue.iterator();

        while (iterator.hasNext()) {

            ScheduledRunnable runnable = iterator.next();

            if (runnable == null) {
                iterator.remove();
            } else {
                if (runnable.isPauseable()) { //是否可暂停
                    iterator.remove();
                    pausedRunnables.push(runnable);
                }
            }
        }

        // 将未开始的task加入暂停列表
        Iterator<ComponentTask> taskIterator = taskQueue.iterator();

        while (taskIterator.hasNext()) {

            ComponentTask componentTask = taskIterator.next();

            if (componentTask == null) {
                taskIterator.remove();
            } else {
                if (componentTask.isPauseable()) {
                    taskIterator.remove();
                    pausedTasks.push(componentTask);
                    Logger2.info(TAG, "pause, pausedStackV2 push task: %s", componentTask.getCompId());
                }
            }
        }

        Logger2.debug(TAG, "paused runnable count: %s", pausedRunnables.size());
    }

    @Override
    public synchronized void resume() {

        if (!paused) {
            return;
        }

        paused = false;
        Logger2.info(TAG, "resume");

        Logger2.debug(TAG, "will resume runnable count: %s", pausedRunnables.size());
        while (!pausedRunnables.isEmpty()) {

            ScheduledRunnable r = pausedRunnables.pop();

            if (r != null) {
                runnableQueue.add(r);
            }
        }
        scheduleRunnables();

        while (!pausedTasks.isEmpty()) {

            ComponentTask componentTask = pausedTasks.pop();

            if (componentTask != null) {
                taskQueue.add(componentTask);
                Logger2.info(TAG, "resume, waitingQueueV2 add task: %s", componentTask.getCompId());
            }
        }
        scheduleTasks();
    }

    @Override
    public boolean isPaused() {

        return paused;
    }
}
