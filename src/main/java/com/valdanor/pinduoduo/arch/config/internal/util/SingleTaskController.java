/*
 * Keeps at most one current Task. submit asks the current task whether the new one may replace it;
 * if so, it swaps the new task in with a compare-and-set and starts it. In safe mode nothing is
 * submitted, and the error is reported as exp or ab by task type.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpWorker;
import com.valdanor.pinduoduo.arch.config.util.SafeModeUtil;

import java.util.concurrent.atomic.AtomicReference;

public class SingleTaskController {
    private static final String TAG = "PinRC.SingleTaskController";

    public interface Task {
        void start(SingleTaskController controller);
        /**
         * Returning false makes submit drop newTask. newTask is null when the call comes from
         * cancelCurrent.
         */
        boolean cancel(Task newTask);
    }

    private AtomicReference<Task> currentTask = new AtomicReference<>();

    public void submit(Task task) {
        // 如果当前在安全模式, 则不提交任务
        boolean safe_mode = SafeModeUtil.isSafeMode();
        if (safe_mode) {
            Logger2.error(TAG, "controller is frozen by safe mode, will not submit task");
            MReporter.reportErrorOnce(ErrorCode.FrozenBySafeMode.code, "frozen by safe mode", task instanceof ABExpWorker.NewABTask ? "exp" : "ab");
            return;
        }

        // This loops because another thread may change the slot between get and compareAndSet;
        // after a lost race, the newer current task is asked again.
        while(true) {
            Task cur = currentTask.get();
            if (cur != null) {
                if (!cur.cancel(task))
                    break;
            }

            if (currentTask.compareAndSet(cur, task)) {
                task.start(this);
                break;
            }
        }
    }

    /**
     * Clears the slot only if the given task is still current, so a task that was replaced
     * meanwhile cannot clear its successor.
     */
    public void release(Task task) {
        while (currentTask.get() == task) {
            if (currentTask.compareAndSet(task, null))
                break;
        }
    }

    public void cancelCurrent() {
        Task cur = currentTask.getAndSet(null);
        if (cur != null) {
            cur.cancel(null);
        }
    }
}
