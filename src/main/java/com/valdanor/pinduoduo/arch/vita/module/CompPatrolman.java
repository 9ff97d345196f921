/*
 * Checks that local components can be read. patrol posts one task on the shared BS handler to run
 * delayMillis later (20 s by default). The task may first report the SDK launch cost. In the
 * foreground main process, with the read-test flag or debug on, it queues every local component
 * and starts up to three IO workers. The workers drain the shared queue, opening each component
 * and releasing it. A 24-hour timestamp in mmkv decides whether reads use a ComponentReadMonitor.
 * Last, it clears the .locker directory unless a flag turns that off.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.os.SystemClock;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ComponentReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ComponentReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.localcomp.LocalComponentRepo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.storage.StorageUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 组件巡查，检查组件是否可读。
 */
public class CompPatrolman implements CompPatrolTask {
    private static final String TAG = "Vita.CompPatrolman";

    private final String PATCH_LOCK_SUFFIX = "-patch.vlock";
    private final String LOCK_SUFFIX = ".vlock";
    private static final String LAST_READ_TEST_TIME_KEY = "vita_last_read_test_time";

    private final ComponentFileSystem compLoader;
    private final LocalComponentRepo localCompStore;
    private final IForeground foreground;
    /**
     * Delay in milliseconds, counted from the moment patrol posts the task.
     */
    private final int delayMillis;

    public CompPatrolman(
            ComponentFileSystem compLoader,
            LocalComponentRepo localCompStore,
            IForeground foreground,
            int delayMillis) {
        this.compLoader = compLoader;
        this.localCompStore = localCompStore;
        this.foreground = foreground;
        this.delayMillis = delayMillis;
    }

    public CompPatrolman(
            ComponentFileSystem compLoader,
            LocalComponentRepo localCompStore,
            IForeground foreground) {
        this(compLoader, localCompStore, foreground, 20 * 1000);
    }

    @Override
    public void patrol() {
        // The run time is an absolute SystemClock.uptimeMillis value, so time spent in deep sleep
        // does not count toward the delay.
        HandlerBuilder.shareHandler(ThreadBiz.BS).postAtTime("ReadTest#vitaReadTestDelay", new Runnable() {
            @Override
            public void run() {
                // The launch-cost report depends only on its own flag or debug, so it is sent even
                // when the read test below is skipped.
                if (AbTestManager.getAbTest().isFlowControl("ab_vita_report_sdk_launch_cost_6400", false) || VitaContext.isDebug()) {
                    Map<String, String> msgTag = new HashMap<>();
                    SafeCollections.put(msgTag, "track_key", "sdk_launch");
                    Map<String, Long> extraMap = new HashMap<>();
                    SafeCollections.put(extraMap, "sdk_launch_cost", VitaContext.getPerformance().getSdkLaunchCost());
                    VitaContext.getVitaReporter().onReport(10260, msgTag, null, null, extraMap);

                    Logger2.info(TAG, "vita launch cost: %s", VitaContext.getPerformance().getSdkLaunchCost());
                }

                // Returning here also skips the lock-directory cleanup at the end.
                if (foreground.isBackground() || !ProcessUtils2.isMainProcess() || !(AbTestManager.getAbTest().isFlowControl("ab_vita_read_test", false) || VitaContext.isDebug())) {
                    return;
                }

                Logger2.info(TAG, "start read test");

                // 24小时内未做过读测试时，记录时间并使用读取监控
                boolean recentReadTest = !isReadTestRecent(24);

                // The time is stored before any read starts, so later runs within 24 hours use the
                // plain listener even if this run's reads fail.
                if (recentReadTest) {
                    markReadTestTime();
                }
                Collection<LocalComponentInfo> comps = localCompStore.getAllLocalComps();
                // A concurrent queue, because several IO workers poll it at the same time.
                final Queue<LocalComponentInfo> compsQueue = new ConcurrentLinkedQueue<>();
                for (LocalComponentInfo comp : comps) {
                    if (comp == null) {
                        continue;
                    }
                    compsQueue.offer(comp);
                }

                int mockReadNum = 3;
                // Workers = min(queue size, 3): with 10 components, 3 workers share the queue;
                // with 2 components, 2 workers start; with none, no worker starts.
                for (int i = 0, length = Math.min(compsQueue.size(), mockReadNum); i < length; i++) {
                    ThreadPool.getInstance().ioTask(ThreadBiz.BS, "ReadTest#vitaReadTest", () -> {
                        for (; ; ) {
                            LocalComponentInfo comp = compsQueue.poll();
                            // An empty poll means the queue is drained, and the worker ends.
                            if (comp == null) break;
                            // In the background each polled component is dropped, not re-queued,
                            // so the queue empties without further reads.
                            if (foreground.isBackground()) {
                                Logger2.warn(TAG, "now is background");
                                continue;
                            }

                            // The monitor is used only when no read test was recorded in the last
                            // 24 hours; otherwise an empty listener relying on the interface's
                            // defaults is passed.
                            ComponentReadListener readListener = recentReadTest ? new ComponentReadMonitor(91575) : new ComponentReadListener() {
                            };
                            // A null result is logged and skipped; a non-null component is
                            // released right after logging.
                            VitaComp vitaComp = compLoader.getComponentManager(comp.uniqueName).getReadableComponent(readListener, 1, false, true);
                            if (vitaComp == null) {
                                Logger2.error(TAG, "get null by load sync, comp: %s", comp.uniqueName);
                                continue;
                            }
                            Logger2.info(TAG, "get comp: %s, version: %s, file size: %s", vitaComp.getCompId(), vitaComp.getVersion(), SafeCollections.size(vitaComp.listFiles()));
                            vitaComp.release();
                        }
                    });
                }
                // The flag defaults to true; when it is off, the lock files are kept.
                if (!AbTestManager.getAbTest().isFlowControl("ab_vita_delete_vlock_6590", true)) return;
                File lockerDir = new File(VitaContext.getComponentDir(), ".locker");
                // This runs right after the read tasks are submitted on the handler's thread and
                // does not wait for them.
                StorageUtils.clearDir(lockerDir, "BS");
                Logger2.info(TAG, "delete old lock files");
            }
        }, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * Removes components whose unique name contains "lib". If at most aWeekAgoCountLimit remain,
     * it returns them all; otherwise it shuffles them and returns the first that many. For
     * example, 5 remaining with a limit of 3 gives 3 random components. The result is a subList
     * view of a fresh copy, so the caller's list is not changed.
     */
    private List<LocalComponentInfo> pickComps(List<LocalComponentInfo> comps, int aWeekAgoCountLimit) {
        List<LocalComponentInfo> pickedComps = new ArrayList<>(comps);
        for (Iterator<LocalComponentInfo> iterator = pickedComps.listIterator(); iterator.hasNext(); ) {
            LocalComponentInfo comp = iterator.next();
            // 跳过lib组件
            if (comp.uniqueName.contains("lib")) {
                iterator.remove();
            }
        }

        if (SafeCollections.size(pickedComps) <= aWeekAgoCountLimit) {
            return pickedComps;
        } else {
            // 打乱，取随机的前N个
            Collections.shuffle(pickedComps);
            pickedComps = pickedComps.subList(0, aWeekAgoCountLimit);
            return pickedComps;
        }
    }

    /**
     * 上次读测试时间是否在最近 times 小时内
     *
     * @param times 校验的小时数
     * @return 上次读测试时间是否在最近 times 小时内
     */
    private boolean isReadTestRecent(long times) {
        long currentTime = System.currentTimeMillis();
        long lastReadTestTime = VitaContext.getVitaFileManager().getMmkv().getLong(LAST_READ_TEST_TIME_KEY, 0L);

        // With times = 24 the window is 86,400,000 ms. A missing timestamp reads as 0, so the
        // result is false and a test counts as due. times is a long, so the product cannot
        // overflow int.
        return currentTime - lastReadTestTime < times * 60 * 60 * 1000;
    }

    private void markReadTestTime() {
        VitaContext.getVitaFileManager().getMmkv().putLong(LAST_READ_TEST_TIME_KEY, System.currentTimeMillis());
    }
}
