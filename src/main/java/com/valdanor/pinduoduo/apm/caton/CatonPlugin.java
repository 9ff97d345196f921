/*
 * Detects main-thread jank from the main Looper's message-dispatch log lines and reports it.
 * println runs on the main thread and only forwards each line as a message to a dedicated handler
 * thread. There, messageHandler pairs start and end lines into CatonTask records, polls the main
 * thread's stack while a task runs, and posts a heartbeat to spot gaps where the process was not
 * scheduled. A long stack sample is passed to onCatonHappened, as is a jank event from
 * LooperMonitor. onCatonHappened filters by cost, strategy, foreground state and cooldowns, then
 * saves and uploads a JSON report. start must run before any of this, because it creates the
 * handler, applies config and loads the persisted cooldown state.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.caton.listener.CatonReporter;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.common.interfaces.ApmEnvironment;
import com.valdanor.pinduoduo.apm.common.protocol.ApmProtocolConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ApmReportInfo;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.Md5Utils;
import com.valdanor.pinduoduo.apm.common.utils.ReportUtils2;
import com.valdanor.pinduoduo.apm.looper.CatonEventListener;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.pinduoduo.apm.looper.PrinterSource;
import com.valdanor.pinduoduo.apm.looper.PrinterState;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

public class CatonPlugin implements Printer, CatonEventListener {

    private static final String TAG = "Papm.Caton.CatonPlugin";

    /**
     * These are starting values only. applyConfig overwrites the cooldowns and the threshold,
     * while heartBeatMs and longCatonMs keep these values.
     */
    private static int sameStackCooldownMs = 20 * 60_000;
    private static int catonCooldownMs = 10 * 60_000;
    private static int heartBeatMs = 5_000;
    private static int catonThresholdMs = 1_000;
    private static int longCatonMs = 5_000;

    /**
     * All six codes share one handler. MSG_PRINTLN_* carry raw log lines from println, and
     * MSG_TASK_* carry the task actually recorded.
     */
    private static int MSG_TASK_START = 1001;
    private static int MSG_TASK_END = 1002;
    private static int MSG_HEARTBEAT = 1003;
    private static int MSG_PRINTLN_START = 1004;
    private static int MSG_PRINTLN_END = 1005;
    private static int MSG_POLLING = 1006;

    /**
     * The field is volatile so the unsynchronized first check in getInstance sees a fully
     * constructed object.
     */
    private static volatile CatonPlugin instance = null;

    /**
     * This is replaced from config in applyConfig. The queue can hold one more than this value,
     * because trimming only starts once the size exceeds it.
     */
    private static int maxTaskQueueSize = 100;

    private Application application;
    private PddHandler handler;
    private long taskStartTime;
    private String currentTask;
    /**
     * Each access synchronizes on the queue itself. It is created in loadState, so it is null
     * until start gets past the detection check.
     */
    private Deque<CatonTask> taskQueue;

    /**
     * Holds up to five heartbeat gaps, recycling the oldest entry once five are stored.
     */
    private Deque<CatonTask> cpuFrozenQueue;

    private SharedPreferences prefs;
    private String lastStackMd5;
    /**
     * Wall-clock time of the last scheduled upload. loadState restores it from preferences, so
     * cooldowns hold across restarts.
     */
    private long lastUploadTime;
    private CatonConfig config;
    private ApmEnvironment processInfo;


    private Set<CatonReporter> listeners = new HashSet<>();
    /**
     * Set once by start. FrameRecorder reads it to decide whether frame recording may begin.
     */
    volatile boolean started = false;

    /**
     * Runs on the caton handler thread. currentTask, taskStartTime, the sampler and the queues are
     * only updated here, not on the main thread.
     */
    private PddHandler.HandleCallback messageHandler = new PddHandler.HandleCallback() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PRINTLN_START) {
                currentTask = (String) msg.obj;
                taskStartTime = System.currentTimeMillis();
                Message message = handler.obtainMessage("CatonPlugin#taskStart", MSG_TASK_START,
                        currentTask);
                if(currentTask != null && currentTask.contains("android.app.ActivityThread$H")){
                    // ActivityThread$H messages count as tasks at once. Any other task only
                    // becomes a record if it is still running 500 ms later.
                    handler.sendMessage("CatonPlugin#taskStart", message);
                }else{
                    // 非 ActivityThread$H 的消息延迟 500ms 才记为任务开始，期间结束的任务会被忽略
                    handler.sendMessageDelayed("CatonPlugin#taskStart", message, 500L);
                }
            } else if (msg.what == MSG_PRINTLN_END) {
                // A pending start means the task ended inside the 500 ms delay. Removing it leaves
                // no record, and no end is posted.
                if (handler.hasMessages(MSG_TASK_START)) {
                    handler.removeMessages(MSG_TASK_START);
                } else {
                    Message kEnd = handler.obtainMessage("CatonPlugin#taskEnd",
                            MSG_TASK_END, currentTask);
                    handler.sendMessage("CatonPlugin#taskEnd", kEnd);
                }
            } else if (msg.what == MSG_TASK_START) {
                synchronized (taskQueue) {
                    // At the cap the oldest entry is reused, so the size stays the same. Below the
                    // cap a new entry is added, so the size tops out at maxTaskQueueSize + 1.
                    if (taskQueue.size() > maxTaskQueueSize) {
                        CatonTask catonTask = null;
                        try { catonTask = taskQueue.pollFirst(); }catch (Throwable ignore){ }
                        if (catonTask == null) { catonTask = new CatonTask(currentTask, taskStartTime); }
                        else { catonTask.reset(currentTask, taskStartTime); }
                        taskQueue.addLast(catonTask);
                    } else {
                        CatonTask catonTaskX = new CatonTask(currentTask, taskStartTime);
                        taskQueue.addLast(catonTaskX);
                    }
                }
                if (pollingEnabled && ApmContext.getInstance().isAppInForeground()) {
                    // Pausing makes the next poll take a fresh baseline stack instead of comparing
                    // against the previous task's stack.
                    stackSampler.pause();
                    handler.removeMessages(MSG_POLLING);
                    handler.sendEmptyMessage("CatonPlugin#polling", MSG_POLLING);
                }
            } else if (msg.what == MSG_TASK_END) {
                long taskEndTime = System.currentTimeMillis();
                synchronized (taskQueue) {
                    if (!taskQueue.isEmpty()) {
                        // Stamps the newest record, which is the one added by the matching
                        // MSG_TASK_START.
                        taskQueue.peekLast().setEndTime(taskEndTime);
                    }
                }
                long costTime = taskEndTime - taskStartTime;
                if (costTime > catonThresholdMs) {
                    ApmLogger.debug(TAG,"taskEndRunnable" + " task: " + currentTask + " cost time: " + costTime);
                }
                // Stops stack polling between tasks. Polling only restarts from the next
                // MSG_TASK_START.
                handler.removeMessages(MSG_POLLING);
            } else if (msg.what == MSG_POLLING) {
                // The first poll after a pause records a baseline stack and time. No comparison is
                // made on this pass.
                if (stackSampler.paused) {
                    stackSampler.resume(SystemClock.uptimeMillis(),
                            Looper.getMainLooper().getThread().getStackTrace());
                } else {
                    StackTraceElement[] curStackTrace =
                            Looper.getMainLooper().getThread().getStackTrace();
                    if (isSameStack(stackSampler.sampledStack, curStackTrace)) {
                        long costTime = SystemClock.uptimeMillis() - stackSampler.sampleStartTime;
                        // An unchanged stack counts as one long stall. It is reported once it
                        // passes 5 s, at most once per 5 s. Example: a stack stuck for 12 s
                        // reports at about 6, 12 and later polls, not at every poll.
                        if (costTime > longCatonMs && (SystemClock.uptimeMillis() - lastLongCatonTime) > longCatonMs) {
                            reportStackCaton(stackSampler.sampledStack, costTime);
                            lastLongCatonTime = SystemClock.uptimeMillis();
                        }

                    } else {
                        // Half a threshold is subtracted because the stack changed at some point
                        // between two polls. Example: threshold 1,500, baseline at 0 and a changed
                        // stack at the 3,000 poll gives 3,000 − 750 = 2,250, which is reported. A
                        // change at the 1,500 poll gives 750, which is not.
                        long costTime = SystemClock.uptimeMillis() -
                                stackSampler.sampleStartTime - (long) (catonThresholdMs * 0.5);
                        if (costTime > catonThresholdMs) {
                            reportStackCaton(stackSampler.sampledStack, costTime);
                        }
                        stackSampler.resume(SystemClock.uptimeMillis(), curStackTrace);
                    }
                }
                // Polls again every threshold period until a task end removes the pending message.
                handler.sendEmptyMessageDelayed("CatonPlugin#polling", MSG_POLLING, catonThresholdMs);
            } else if (msg.what == MSG_HEARTBEAT) {
                // The message carries the time it was posted. If the gap exceeds twice the
                // interval, the handler thread itself was held up.
                long lastHeartBeatTime = NullUnboxGuard.unboxLong( (Long) msg.obj);
                long now = System.currentTimeMillis();
                // Example: posted at 0 and handled at 12,000 gives 12,000 > 10,000. The gap is
                // recorded as 5,500 to 11,500, which trims the expected 5 s wait and 500 ms on
                // each side.
                if (now - lastHeartBeatTime > heartBeatMs * 2) {
                    CatonTask catonTask = null;
                    synchronized (cpuFrozenQueue) {
                        if (cpuFrozenQueue.size() >= 5) {
                            catonTask = cpuFrozenQueue.pollFirst();
                        }
                        if (catonTask == null) {
                            catonTask = new CatonTask("cpu not schedule or process frozen.");
                        }
                        catonTask.setTimes(lastHeartBeatTime + heartBeatMs + 500,
                                now - 500);
                        cpuFrozenQueue.addLast(catonTask);
                    }
                    ApmLogger.debug(TAG,"cpu not schedule or process frozen.");
                }
                // The next beat carries this beat's handling time, so each check measures one
                // interval.
                Message message = handler.obtainMessage("CatonPlugin#heartBeat", MSG_HEARTBEAT, now);
                handler.sendMessageDelayed("CatonPlugin#heartBeat", message, heartBeatMs);
            }
        }
    };
    /**
     * Uptime of the last long-stall report, used to space those reports at least longCatonMs
     * apart.
     */
    private long lastLongCatonTime;
    private StackSampler stackSampler = new StackSampler();
    /**
     * Only set in start, to true when the strategy enables tracing and this is the main process.
     */
    private boolean pollingEnabled;
    private CatonDetector strategy;
    private boolean protocolEnabled;

    /**
     * protocolEnabled is assigned inside the condition. Debug mode picks AbEnabledStrategy, and
     * any other mode picks ConfigCatonDetector.
     */
    private CatonPlugin() {
        if (protocolEnabled = ApmProtocolConfig.getInstance().isDebugMode()) {
            strategy = new AbEnabledStrategy();
        } else {
            strategy = new ConfigCatonDetector();
        }
    }

    /**
     * Double-checked locking creates the single instance lazily. Later calls return without
     * locking.
     */
    public static CatonPlugin getInstance() {
        if (instance != null) return instance;
        synchronized (CatonPlugin.class) {
            if (instance != null) return instance;
            instance = new CatonPlugin();
            return instance;
        }
    }

    /**
     * Holds the baseline stack for polling. paused means the next poll must take a new baseline.
     */
    private static class StackSampler {
        public StackTraceElement[] sampledStack;
        public long sampleStartTime;
        public boolean paused;

        public void pause() {
            this.paused = true;
        }

        public void resume(long startTime, StackTraceElement[] stackTraceElements) {
            this.paused = false;
            this.sampleStartTime = startTime;
            this.sampledStack = stackTraceElements;
        }
    }

    /**
     * Sends a sampled Java stack through the same report path as LooperMonitor events, with no
     * native stack or thread state.
     */
    public void reportStackCaton(StackTraceElement[] stackTrace, long costTime) {
        onCatonHappened(stackToString(stackTrace), null, null, costTime);
    }

    /**
     * Each filter below returns silently, so a dropped event leaves only a debug log. Upload state
     * changes only when every check passes and the report has been handed off for saving and
     * upload.
     */
    @Override
    public void onCatonHappened(String stackTrace, String nativeStack, String threadState, long costTime) {
        ApmLogger.debug(TAG,"onCatonHappened cost: " + costTime);
        if (ApmProtocolConfig.getInstance().isDebugMode() && ApmProtocolConfig.getInstance().isDebugging()) {
            ApmLogger.debug(TAG,"onCatonHappened isDebugging, return.");
            return;
        }

        // 耗时超过阈值 60 倍或未超过阈值的不上报
        if (costTime > catonThresholdMs * 60) return;
        // With a 1,500 ms threshold, only costs from 1,501 to 90,000 ms pass.
        if (costTime <= catonThresholdMs) return;

        // 如果策略决定不上报该卡顿，直接返回，不执行后续逻辑
        if (!strategy.notifyCatonDetected(stackTrace, costTime)) return;

        // 检查进程是否在前台,如果进程不在前台，则不处理卡顿。
        if (!ApmContext.getInstance().isAppInForeground()) {
            ApmLogger.debug(TAG, "onCatonHappened process not foreground, return.");
            return ;
        }

        // 检查当前时间，判断是否在上次上报时间的冷却期内, 如果在冷却期内，则不处理卡顿。
        long nowMillis = processInfo.getCurrentTimeMillis();
        // This applies to any stack: once one report is scheduled, all reports wait out
        // catonCooldownMs.
        if (nowMillis - lastUploadTime < catonCooldownMs) {
            ApmLogger.debug(TAG, "onCatonHappened in cd time, return.");
            return ;
        }

        // 计算堆栈的MD5值
        String md5 = Md5Utils.md5(stackTrace);
        // The MD5 identifies the stack. The same stack needs the longer sameStackCooldownMs since
        // the last upload, which is four times the general cooldown after applyConfig.
        if (TextUtils.isEmpty(md5)) return;


        // 比较当前堆栈MD5值与上次上报的MD5值，检查是否在相同堆栈MD5值的冷却期内
        if (SafeCollections.safeEquals(md5, lastStackMd5)
                && ((processInfo.getCurrentTimeMillis() - lastUploadTime) < sameStackCooldownMs)) {
            ApmLogger.debug(TAG, "onCatonHappened equal stack trace and in cd time, return.");
            return ;
        }

        // 获取当前的卡顿额外信息
        Map<String, String> reportInfo = getConfig().getExtraInfo(false);

        // getExtraInfo may return null. The native stack and thread state are then left out of the
        // report.
        if (reportInfo != null && nativeStack != null) {
            SafeCollections.safePut(reportInfo, "nativeStack", nativeStack);
        }

        if (reportInfo != null && threadState != null) {
            SafeCollections.safePut(reportInfo, "threadState", threadState);
        }

        // 构建上报信息对象，用于后续的卡顿上报
        ApmReportInfo info = ApmReportInfo.ApmReportInfoBuilder.newBuilder()
                .catonType("NORMAL")
                .reportTime(processInfo.getCurrentTimeMillis())
                .costTime(costTime)
                .stackTrace(stackTrace)
                .threadName(Looper.getMainLooper().getThread().getName())
                .threadId(Looper.getMainLooper().getThread().getId())
                .extraInfo(reportInfo)
                .build();

        if (info == null) {
            ApmLogger.debug(TAG, "onCatonHappened, info is null, return.");
            return ;
        }
        // Listeners are notified before the JSON is built, so they hear of the jank even if
        // building the JSON fails.
        notifyListeners(info);

        JSONObject json = ReportUtils2.buildReportJson(info, listeners);
        if (json == null) {
            ApmLogger.debug(TAG, "onCatonHappened, json obj is null, return.");
            return ;
        }

        // Saving to a file before the upload call gives processPendingReports something to work
        // from if the upload does not finish.
        ApmThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String filePath = ReportUtils2.saveReport(json.toString());
                ApmLogger.debug(TAG, "onCatonHappened, upload filePath is: " + filePath);
                ReportUtils2.uploadReport(json, filePath);
            }
        });

        // The cooldown starts when the report is scheduled, not when the upload completes.
        recordUpload(md5);
    }

    /**
     * Iterates over a copy of the set, and an exception from one listener is logged without
     * stopping the rest.
     */
    private void notifyListeners(ApmReportInfo info) {
        CatonRecord record = new CatonRecord(info.getPageUrl(), info.getClassName(), info.getCostTime(), info.getTimestamp());

        synchronized (listeners) {
            Iterator iterator = SafeCollections.safeIterator(new ArrayList<>(listeners));
            while (iterator.hasNext()) {
                CatonReporter listener = (CatonReporter) iterator.next();
                try {
                    listener.onCaton(record);
                } catch (Throwable e) {
                    ApmLogger.error(TAG, "", e);
                }
            }
        }
    }

    /**
     * Persisted with apply so loadState can restore the cooldown after a restart.
     */
    private void recordUpload(String stackStraceMd5) {
        lastStackMd5 = stackStraceMd5;
        lastUploadTime = processInfo.getCurrentTimeMillis();
        prefs.edit()
                .putString(LAST_UPLOAD_STACK_TRACE_MD5, lastStackMd5)
                .putLong(LAST_UPLOAD_STACK_TRACE_TIME, lastUploadTime)
                .apply();
    }


    /**
     * Called on the main thread for each dispatched message. It only posts to the handler, so the
     * main thread does no bookkeeping.
     */
    @Override
    public void println(String x) {
        if (TextUtils.isEmpty(x)) return;
        // The main Looper's message logging starts dispatch lines with ">" and finish lines with
        // "<".
        boolean startMsg = x.startsWith(">");
        boolean endMsg = x.startsWith("<");
        if (!startMsg && !endMsg) {
            ApmLogger.debug(TAG,"println not start and not end."); return;
        }
        if (startMsg) {
            Message message = handler.obtainMessage("CatonPlugin#taskStart",
                    MSG_PRINTLN_START, x);
            handler.sendMessage("CatonPlugin#taskStart", message);
        } else {
            Message message = handler.obtainMessage("CatonPlugin#taskEnd",
                    MSG_PRINTLN_END, x);
            handler.sendMessage("CatonPlugin#taskEnd", message);
        }
    }

    /**
     * Two stacks are the same only if they have the same length and every frame is equal, position
     * by position.
     */
    private boolean isSameStack(StackTraceElement[] mSampledStack, StackTraceElement[] st) {
        if (mSampledStack.length != st.length) {
            return false;
        }
        for (int i = 0, N = mSampledStack.length; i < N; i++) {
            if (!mSampledStack[i].equals(st[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The context fields are refreshed on every call, but the rest runs only once.
     */
    public void start(CatonConfig cfg) {
        this.config = cfg;
        processInfo = ApmContext.getInstance().getConfig();
        application = ApmContext.getInstance().getApplication();
        prefs = ApmContext.getInstance().getDefaultPreferences();

        ApmLogger.debug(TAG,"start started: " + started);
        if(started) return;
        started = true;

        // This must follow started = true and config assignment, because FrameRecorder checks both
        // through getInstance.
        FrameRecorder.initFrameRecorder();

        HandlerThread ht = ApmThreadManager.getInstance().getHandlerThread(ApmThreadManager.ThreadKind.Caton);
        handler = ApmThreadManager.getInstance().newHandlerWithCallback(ht.getLooper(), messageHandler);

        if (ApmContext.getInstance().isMainProcess()) {
            ApmThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    ReportUtils2.processPendingReports();
                }
            });
        }

        boolean catonDetectEnabled = strategy.isDetectEnabled();
        ApmLogger.debug(TAG,"start ab_caton_tracker_enable_5130: " + catonDetectEnabled);

        // When detection is off, no queues are created, no printer is installed and no heartbeat
        // starts.
        if (!catonDetectEnabled) return;

        applyConfig();

        // The queues must exist before the printer is installed or the heartbeat is posted,
        // because both lead to handler code that locks on them.
        loadState();

        PrinterSource printerSource = cfg.getLooperInfo();
        PrinterState st = printerSource == null ? null : printerSource.getState();

        // The printer is installed after PrinterState.delayMs, or after 3 s if there is none. If
        // the state is enabled at that time, LooperMonitor is used; otherwise the config's message
        // logger is used.
        handler.postDelayed("CatonPlugin#addMainLooperPrinter", new Runnable() {
            @Override
            public void run() {
                PrinterState st = printerSource == null ? null : printerSource.getState();
                if (st != null && st.enabled) {
                    LooperMonitor.getInstance().start(printerSource);
                    LooperMonitor.getInstance().setCatonListener(CatonPlugin.getInstance());
                } else {
                    cfg.setMessageLogger(CatonPlugin.this);
                }
            }
        }, st != null && st.delayMs != null ? NullUnboxGuard.unboxLong(st.delayMs) : 3_000L);
        pollingEnabled = strategy.isTraceEnabled() && ApmContext.getInstance().isMainProcess();
        // The first beat is posted one interval out, carrying the start time.
        if (cfg.isHeartBeatEnabled()) {
            Message message = handler.obtainMessage("CatonPlugin#heartBeat", MSG_HEARTBEAT, System.currentTimeMillis());
            handler.sendMessageDelayed("CatonPlugin#heartBeat", message, heartBeatMs);
        }
    }

    private static final String LAST_UPLOAD_STACK_TRACE_MD5 = "lastUploadStackTraceMd5";
    private static final String LAST_UPLOAD_STACK_TRACE_TIME = "lastUploadStackTraceTime";

    /**
     * Missing preferences give an empty MD5 and a time of 0, so the first jank is never blocked by
     * a cooldown.
     */
    private void loadState() {
        taskQueue = new LinkedList<>();
        cpuFrozenQueue = new LinkedList<>();

        lastStackMd5 = SafeCollections.safeGetString(prefs, LAST_UPLOAD_STACK_TRACE_MD5, "");
        lastUploadTime = prefs.getLong(LAST_UPLOAD_STACK_TRACE_TIME, 0);
    }

    /**
     * The strategy's getThresholdMs value becomes the report cooldown, and the config's threshold
     * becomes the jank threshold.
     */
    private void applyConfig() {
        int reportCd = strategy.getThresholdMs();
        int threshold = config.getCatonThresholdMs();
        maxTaskQueueSize = config.getMaxQueueSize();

        // Example: with defaults, the cooldown is 300,000 ms and the same-stack cooldown is
        // 1,200,000 ms.
        reportCd = reportCd <= 0 ? 5 * 60 * 1_000 : reportCd;
        threshold = threshold <= 0 ? 1_500 : threshold;

        catonCooldownMs = reportCd;
        catonThresholdMs = threshold;
        sameStackCooldownMs = 4 * reportCd;


        // Other processes double both, giving 600,000 and 2,400,000 ms with defaults.
        if(!ApmContext.getInstance().isMainProcess()) {
            catonCooldownMs = 2 * catonCooldownMs;
            sameStackCooldownMs = 2 * sameStackCooldownMs;
        }
    }

    CatonConfig getConfig() {
        return config;
    }

    /**
     * Returns null for a null array. Null frames are skipped, and every other frame is followed by
     * a newline.
     */
    private String stackToString(StackTraceElement[] elements) {
        if (elements == null) return null;
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : elements) {
            if (element != null) {
                sb.append(element.toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the live queue. The handler thread changes it while holding its lock.
     */
    public Queue<CatonTask> getTaskQueue() {
        return taskQueue;
    }




}
