/*
 * Watches main-thread message dispatch and keeps a bounded history of it for stall and ANR
 * analysis. Dispatch starts and ends arrive either from a proxied android.os.Looper$Observer
 * installed by reflection or from this object acting as the main looper's Printer. Both paths feed
 * onMessageStart and recordMessage, which sort idle gaps and messages into MessageTrace entries. A
 * handler on a separate thread posts delayed dump messages tagged with the current msgId and
 * samples the main thread's stack while that id is unchanged; it also runs a five-second freeze
 * check. start must run first, and getSnapshot/parseSnapshot turn the collected state into JSON
 * for a given ANR time.
 */
package com.valdanor.pinduoduo.apm.looper;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.ErrorReportParams;
import com.melvetor.android.common.lifecycle.AppStateListener;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.UnwindUtils;
import com.valdanor.pinduoduo.apm.common.thread.ApmThreadManager;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.MsgQueueAccessor;
import com.valdanor.pinduoduo.apm.common.utils.StackUtils;
import com.valdanor.pinduoduo.apm.gctrace.GcTraceHelper;
import com.valdanor.pinduoduo.apm.message.MessageTrace;
import com.valdanor.pinduoduo.apm.message.MessageType;
import com.valdanor.pinduoduo.apm.message.MsgStackTrace;
import com.valdanor.pinduoduo.apm.message.MsgStackTraceCollect;
import com.valdanor.pinduoduo.apm.message.MsgTraceSnapshot;
import com.valdanor.pinduoduo.apm.message.ProcessCpuUsage;
import com.valdanor.pinduoduo.apm.message.StartAndEndTime;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work is split across two threads: println and HookObserver run on the main thread and write the
 * trace history, while messageCallback runs on the Caton handler thread and writes stack samples,
 * freeze windows and CPU samples. The fields both threads touch are volatile, kept in concurrent
 * deques, or guarded by this object's monitor.
 */
public class LooperMonitor implements Printer, AppStateListener {

    /**
     * Scheduled every five seconds; a late arrival is logged as a process freeze.
     */
    private static final int MSG_FREEZE_CHECK = 1001;
    /**
     * Carries the msgId that was current when it was posted, so the handler can tell whether the
     * same message is still running.
     */
    private static final int MSG_DUMP_STACK_TRACE = 1002;

    /**
     * Filled lazily from SingletonHolder by getInstance.
     */
    private static volatile LooperMonitor instance;

    private PddHandler handler;

    /**
     * Captured once in the constructor from the main Looper. It is the thread whose stack is
     * sampled and the only thread whose observer calls are counted.
     */
    private final Thread mainThread;

    private boolean dumpEnabled;
    /**
     * Written by the app state callbacks and read on the handler thread. It gates sendDumpMessage
     * and the fallback from sampled stacks to Java stacks.
     */
    private volatile boolean foreground;

    // basic dump delay
    private int baseDumpDelay;
    // auto adjust dump delay
    private volatile int nextDumpDelay;
    // dump delay step added after a non-idle stack
    private int dumpDelayStep;
    // idle gaps or message durations at or above this get their own trace
    private int freezeThreshold;
    /**
     * msgTraces keeps at most traceCapacity + 1 entries and stackTraceCollects at most
     * traceCapacity / 2 + 1.
     */
    private int traceCapacity;
    // snapshot window
    private long snapshotWindow;

    // incremented for every dispatched message
    private volatile long msgId;
    /**
     * Wall time of the current dispatch start. It stays 0 until the first start, and end events
     * are ignored while it is 0.
     */
    private volatile long dispatchStartTime;

    // caton threshold used when the sampled stack has changed
    private int catonThresholdWithStack;
    // caton threshold used while the sampled stack stays the same
    private int catonThresholdWithoutStack;

    private boolean nativeStackEnabled;
    private boolean threadStateEnabled;
    private boolean catonEnabled;
    private boolean stackSamplingEnabled;

    private CatonEventListener catonListener;
    private PrinterSource config;

    /**
     * Uptime at the observer's start call. Message.getWhen() is an uptime value, so getWhen()
     * minus this field is negative when the message ran later than it was due.
     */
    private long dispatchUptime;

    /**
     * Elapsed-realtime nanos at the dispatch start. Used as the start nanos of the first trace,
     * before lastTraceEndNanos is set.
     */
    private long msgStartNanos;
    private long lastMsgEndTime;
    private long lastTraceEndNanos;
    /**
     * Main-thread CPU time in ms at the last point a new trace was opened. Zero means there is no
     * baseline yet.
     */
    private long lastCpuTime;
    /**
     * Process CPU time at the previous freeze check. start sets it before the first check fires.
     */
    private long lastCpuElapsed = -1;
    /**
     * While a message runs, holds the Printer line, or "messageDispatchStarting" on the observer
     * path, or the handler class name. It is cleared to null when the message is recorded, so null
     * means nothing is being dispatched.
     */
    private volatile String currentMsgTarget;
    /**
     * The trace that later short messages are merged into. After the first recordMessage it is
     * never null.
     */
    private MessageTrace currentTrace;

    /**
     * Ordered oldest to newest. Entries are recycled by obtainTrace instead of being dropped.
     */
    private final Deque<MessageTrace> msgTraces;
    /**
     * One group of stack samples per msgId that outlived a dump delay, in arrival order.
     */
    private Deque<MsgStackTraceCollect> stackTraceCollects;
    private Deque<StartAndEndTime> freezeTimestamps;
    private Deque<ProcessCpuUsage> cpuUsages;

    /**
     * Set by the first start call so that a second call does nothing.
     */
    private final AtomicBoolean started;

    /**
     * Runs on the Caton handler thread. Dump messages sample the main thread; freeze-check
     * messages measure scheduling delay and CPU time.
     */
    private final PddHandler.HandleCallback messageCallback = new PddHandler.HandleCallback() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_DUMP_STACK_TRACE) {
                // The id is the msgId boxed by sendDumpMessage when the dump was posted.
                long tempMsgId = NullUnboxGuard.unboxLong((Long) message.obj);
                Logger2.log("Papm.LooperMonitor", "handleDumpMsg, msgId:%d, tempMsgId:%d", msgId, tempMsgId);
                // A zero id or a changed id means the message sampled at post time has already
                // been recorded by recordMessage.
                if (msgId == 0 || msgId != tempMsgId) {
                    // message already finished: close the caton check on the last sampled stack
                    if (!stackTraceCollects.isEmpty()) {
                        MsgStackTraceCollect msgStackTraceCollect = stackTraceCollects.getLast();
                        MsgStackTrace msgStackTrace = msgStackTraceCollect.msgStackTraceList.getLast();
                        // The stack changed to "no message" here, so the stack-changed threshold
                        // applies.
                        reportCatonIfNeeded(msgStackTrace, true);
                    }
                } else {
                    // The first sample for this message starts a new collect group; later samples
                    // extend the last group.
                    boolean needStartGCTrace = stackTraceCollects.isEmpty() || stackTraceCollects.getLast().msgId != tempMsgId;
                    if (needStartGCTrace) {
                        // 一条消息只放一个GcTrace
                        GcTraceHelper.getInstance().start();
                    }
                    long stackStartTime = System.currentTimeMillis();
                    String stackTrace = null;
                    StackTraceElement[] stackTraceElements = null;
                    // A stack from config's sampler is preferred; the Java stack is the fallback
                    // when the sampler is off or returns an empty string.
                    if (stackSamplingEnabled) {
                        stackTrace = config.stackTraceOf(mainThread);
                    }

                    boolean fromSample = true;
                    if (TextUtils.isEmpty(stackTrace)) {
                        fromSample = false;
                        // Returning here also skips the sendDumpMessage at the end, so sampling
                        // stays stopped until onAppFront posts again.
                        if (!foreground) {
                            Logger2.log("Papm.LooperMonitor", "not foreground! stop check.");
                            return;
                        }
                        stackTraceElements = mainThread.getStackTrace();
                    }

                    // The thread state is read right after the stack so that both describe about
                    // the same moment.
                    Thread.State threadState = mainThread.getState();
                    long stackEndTime = System.currentTimeMillis();
                    if (!fromSample) {
                        stackTrace = StackUtils.formatStackTrace(stackTraceElements);
                    }

                    // Each stack form has its own overload: the sampled text is split into lines,
                    // the Java frames are checked one by one.
                    boolean isIdleStack;
                    if (fromSample) {
                        isIdleStack = isIdleStack(stackTrace);
                    } else {
                        isIdleStack = isIdleStack(stackTraceElements);
                    }
                    Logger2.log("Papm.LooperMonitor", "msg timeout, dump stack, msgId:%d,  stackTrace:%s", msgId, stackTrace);
                    if (needStartGCTrace) {
                        MsgStackTrace msgStackTrace = new MsgStackTrace(stackTrace, threadState, stackStartTime, stackEndTime, isIdleStack);
                        LinkedList<MsgStackTrace> msgStackTraceList = new LinkedList<>();
                        msgStackTraceList.add(msgStackTrace);
                        // Drops the oldest group before adding. With traceCapacity 100, the deque
                        // grows to 51 and then stays at 51.
                        if (stackTraceCollects.size() > traceCapacity / 2) {
                            stackTraceCollects.removeFirst();
                        }
                        stackTraceCollects.add(new MsgStackTraceCollect(tempMsgId, msgStackTraceList));
                    } else {
                        MsgStackTraceCollect collect = stackTraceCollects.getLast();
                        LinkedList<MsgStackTrace> msgStackTraceList = collect.msgStackTraceList;
                        MsgStackTrace lastTrace = msgStackTraceList.getLast();
                        String lastStackTrace = lastTrace.getStackTrace();
                        // An unchanged stack only gains a timestamp, so a long block shows as one
                        // entry with many sample times.
                        if (TextUtils.equals(stackTrace, lastStackTrace)) {
                            lastTrace.addStackTraceTimestamp(stackStartTime, stackEndTime);

                            // Passing false selects catonThresholdWithoutStack while the stack
                            // stays the same.
                            reportCatonIfNeeded(lastTrace, false);

                            // if null, try analyze thread state
                            if (threadStateEnabled && lastTrace.getThreadState() == null) {
                                lastTrace.setThreadState(config.threadStateOf(mainThread));
                            }

                            // The native unwind runs at most once per distinct stack, and only
                            // once UnwindUtils reports ready. Failures are logged and leave the
                            // native stack null, so the next matching sample retries.
                            if (nativeStackEnabled && lastTrace.getNativeStack() == null) {
                                try {
                                    if (UnwindUtils.isReady()) {
                                        long start = System.currentTimeMillis();
                                        String nativeStack = UnwindUtils.getLocalThread(Process.myPid(), "");
                                        Logger2.log("Papm.LooperMonitor", "getNativeStack cost:%d, nativeStack:%s", System.currentTimeMillis() - start, nativeStack);
                                        lastTrace.setNativeStack(nativeStack);
                                    }
                                } catch (Exception e) {
                                    Logger2.log("Papm.LooperMonitor", "getNativeStack throw:" + e);
                                }
                            }
                        } else {
                            // 不同的栈，把上一个的卡顿上报了
                            reportCatonIfNeeded(lastTrace, true);
                            // The new stack is appended after the previous one has had its final
                            // caton check.
                            msgStackTraceList.add(new MsgStackTrace(stackTrace, threadState, stackStartTime, stackEndTime, isIdleStack));
                        }
                    }

                    // The lock matches the one in recordMessage, which resets the delay from the
                    // main thread. With a 200 ms base and a 100 ms step, idle samples give 400
                    // then 800, and busy samples give 300 then 400.
                    synchronized (LooperMonitor.this) {
                        if (isIdleStack) {
                            // nativePollOnce
                            nextDumpDelay *= 2;
                        } else {
                            // bad stack
                            nextDumpDelay += dumpDelayStep;
                        }
                    }
                }
                // Re-posts with the updated delay and the current msgId, which keeps the sampling
                // chain alive.
                sendDumpMessage();
            } else if (message.what == MSG_FREEZE_CHECK) {
                // The wall time at which sendFreezeCheck posted this message.
                long sampleTime = NullUnboxGuard.unboxLong((Long) message.obj);
                long current = System.currentTimeMillis();
                long elapsedCpuTime = Process.getElapsedCpuTime();
                // Process CPU time in ms used since the previous check.
                long schedule = elapsedCpuTime - lastCpuElapsed;

                ProcessCpuUsage processCpuUsage = new ProcessCpuUsage(sampleTime, current, schedule);
                // Drops the oldest sample before adding, so at most 21 samples are kept.
                if (cpuUsages.size() > 20) {
                    cpuUsages.removeFirst();
                }
                cpuUsages.addLast(processCpuUsage);
                lastCpuElapsed = elapsedCpuTime;

                // The check was posted with a 5000 ms delay, so arriving more than 10000 ms after
                // posting counts as a freeze. Posted at 1000 and run at 14000 gives 13000, so a
                // freeze from 6050 to 13950 is recorded; the expected 5000 ms delay plus a 50 ms
                // margin is taken off the start, and 50 ms is taken off the end.
                if (current - sampleTime > 10000) {
                    if (freezeTimestamps.size() > 20) {
                        freezeTimestamps.removeFirst();
                    }
                    long freezeTime = sampleTime + 5000 + 50;
                    long freezeEndTime = current - 50;
                    freezeTimestamps.add(new StartAndEndTime(freezeTime, freezeEndTime));
                    Logger2.log("Papm.LooperMonitor", "cpu not schedule or process frozen, freezeStartTime:%d, freezeEndTime:%d", freezeTime, freezeEndTime);
                }
                // Each check schedules the next, so the chain runs until the handler's queue is
                // cleared.
                sendFreezeCheck();
            }
        }
    };

    /**
     * Reports a stack once it spans longer than the chosen threshold. Only stacks with at least
     * two sample times that are neither nativePollOnce nor already reported qualify. The span runs
     * from the first sample's end to the last sample's end: samples ending at 1000, 1300 and 1700
     * span 700, which passes a 500 threshold. The flag set afterwards stops the same stack from
     * being reported again.
     */
    private void reportCatonIfNeeded(MsgStackTrace msgStackTrace, boolean stackChanged) {
        if (!catonEnabled) {
            return;
        }
        LinkedList<StartAndEndTime> timestamps = msgStackTrace.getTimestamps();
        if (SafeCollections.sizeOf(timestamps) > 1 && !msgStackTrace.isNativePollOnce() && !msgStackTrace.isOnCatonHappened()) {
            if (config == null) {
                return;
            }
            long first = timestamps.getFirst().endTime;
            long last = timestamps.getLast().endTime;
            int caton = stackChanged ? catonThresholdWithStack : catonThresholdWithoutStack;
            if (last - first > caton) {
                CatonEventListener catonEventListener = catonListener;
                if (catonEventListener != null) {
                    catonEventListener.onCatonHappened(msgStackTrace.getStackTrace(), msgStackTrace.getNativeStack(), msgStackTrace.getThreadState(), last - first);
                }
                msgStackTrace.setOnCatonHappened(true);
            }
        }
    }

    /**
     * Private, so the only instance comes from SingletonHolder. From API 21 the deques are
     * concurrent because both threads read and write them; older releases use plain LinkedLists.
     */
    private LooperMonitor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            msgTraces = new ConcurrentLinkedDeque<>();
            stackTraceCollects = new ConcurrentLinkedDeque<>();
            freezeTimestamps = new ConcurrentLinkedDeque<>();
            cpuUsages = new ConcurrentLinkedDeque<>();
        } else {
            msgTraces = new LinkedList<>();
            stackTraceCollects = new LinkedList<>();
            freezeTimestamps = new LinkedList<>();
            cpuUsages = new LinkedList<>();
        }

        mainThread = Looper.getMainLooper().getThread();
        started = new AtomicBoolean(false);
    }

    /**
     * Acts as the android.os.Looper$Observer proxy. A call with no arguments is the dispatch
     * start; any call with arguments is treated as a dispatch end whose second argument is the
     * Message. It returns null for every call, so the start call's token is null.
     */
    public class HookObserver implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Calls on any thread other than the main thread are ignored.
            if (Thread.currentThread() == mainThread) {
                if (args == null) {
                    dispatchUptime = SystemClock.uptimeMillis();
                    onMessageStart("messageDispatchStarting");
                } else {
                    // dispatch finished: args[1] is the dispatched Message
                    if (dispatchStartTime > 0) {
                        long dispatchStart = dispatchStartTime;
                        Message message = (Message) args[1];
                        if (message.getTarget() != null) {
                            // On this path the handler class name replaces the
                            // "messageDispatchStarting" text set at start, so SYSTEM detection
                            // sees names such as ActivityThread$H.
                            currentMsgTarget = message.getTarget().getClass().getName();
                        }
                        long dispatchEnd = System.currentTimeMillis();
                        recordMessage(MessageType.COLLECT, dispatchStart, dispatchEnd, message);
                    }
                }
            }
            return null;
        }
    }

    /**
     * The unsynchronized check is enough here, because SingletonHolder's class initializer creates
     * the one instance and every caller reads that same object.
     */
    public static LooperMonitor getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    /**
     * Stops stack sampling by removing the pending dump. Freeze checks keep running.
     */
    @Override
    public void onAppBackground() {
        foreground = false;
        Logger2.log("Papm.LooperMonitor", "onAppBackground, isForeground:" + ApmContext.getInstance().isAppInForeground());
        handler.removeMessages(MSG_DUMP_STACK_TRACE);
    }

    @Override
    public void onAppFront() {
        // foreground is set before sendDumpMessage because that method posts nothing while it is
        // false.
        foreground = true;
        Logger2.log("Papm.LooperMonitor", "onAppFront, isForeground:" + ApmContext.getInstance().isAppInForeground());
        sendDumpMessage();
    }

    @Override
    public void println(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        boolean isStart = str.charAt(0) == '>';
        boolean isEnd = str.charAt(0) == '<';
        if (isStart) {
            onMessageStart(str);
        } else if (isEnd && dispatchStartTime > 0) {
            recordMessage(MessageType.COLLECT, dispatchStartTime, System.currentTimeMillis(), null);
        }
    }

    public void setCatonListener(CatonEventListener catonListener) {
        this.catonListener = catonListener;
    }

    /**
     * Opens a dispatch. If the gap since the last recorded end reaches freezeThreshold, that gap
     * is recorded first as its own IDLE trace: with the last end at 1000, a start at 1800 and a
     * 700 threshold, an IDLE trace covers 1000..1800.
     */
    private void onMessageStart(String msg) {
        msgStartNanos = now();
        dispatchStartTime = System.currentTimeMillis();
        if (lastMsgEndTime > 0) {
            if (dispatchStartTime - lastMsgEndTime >= freezeThreshold) {
                // gap since the last message reached the threshold: record it as IDLE
                recordMessage(MessageType.IDLE, lastMsgEndTime, dispatchStartTime, null);
            }
        }
        // recordMessage reads this as the message content and clears it afterwards.
        currentMsgTarget = msg;
    }

    /**
     * Closes a dispatch or idle gap and adds it to a trace. The type is chosen in order: IDLE as
     * passed in, HUGE when the duration reaches freezeThreshold, SYSTEM for ActivityThread$H
     * targets, and otherwise COLLECT. A COLLECT message opens a new trace only when the current
     * trace is missing, is not COLLECT, or already totals freezeThreshold. With a 300 threshold,
     * three 120 ms messages merge into one trace totalling 360, and the fourth opens a new one.
     */
    private void recordMessage(MessageType type, long dispatchStart, long dispatchEnd, Message message) {
        long realEnd;
        realEnd = dispatchEnd;
        long backtraceNanos = now();
        long duration = realEnd - dispatchStart;
        MessageType msgType = type;
        boolean sendTrace = false;
        if (msgType == MessageType.IDLE) {
            msgType = MessageType.IDLE;
            sendTrace = true;
        } else if (duration >= freezeThreshold) {
            msgType = MessageType.HUGE;
            sendTrace = true;
        } else if (currentMsgTarget != null && currentMsgTarget.contains("ActivityThread$H")) {
            msgType = MessageType.SYSTEM;
            sendTrace = true;
        } else {
            if (currentTrace == null
                    || !SafeCollections.safeEquals(MessageType.COLLECT.getLabel(), currentTrace.getMsgTraceType())
                    || currentTrace.getWallDuration() >= freezeThreshold) {
                msgType = MessageType.COLLECT;
                sendTrace = true;
            }
        }

        // This is a main-thread CPU timestamp, not a duration; the cost is its difference from
        // lastCpuTime.
        long cpuDuration = SystemClock.currentThreadTimeMillis();
        MessageTrace lastTrace = currentTrace;
        if (sendTrace) {
            currentTrace = obtainTrace(msgType, msgId);
            long lastCpuTime = this.lastCpuTime;
            // A non-COLLECT trace gets the CPU time spent since the previous trace opened. A
            // COLLECT trace leaves it on the previous trace, and only if that trace still holds
            // -1.
            if (lastCpuTime > 0 && lastTrace != null) {
                long cpuCost = cpuDuration - lastCpuTime;
                if (msgType != MessageType.COLLECT) {
                    currentTrace.setCpuDuration(cpuCost);
                } else if (lastTrace.getCpuDuration() == -1) {
                    lastTrace.setCpuDuration(cpuCost);
                }
            }
            // Starting at the previous record's end makes consecutive traces cover the timeline
            // with no gaps; the very first record starts at its own dispatch start.
            currentTrace.setTraceStartTime(lastMsgEndTime > 0 ? lastMsgEndTime : dispatchStart, lastTraceEndNanos > 0 ? lastTraceEndNanos : msgStartNanos);
            this.lastCpuTime = cpuDuration;
        }
        // Every record, merged or new, adds its count and duration and moves the trace end
        // forward.
        currentTrace.setMsgCount(currentTrace.getMsgCount() + 1);
        currentTrace.setWallDuration(currentTrace.getWallDuration() + duration);
        currentTrace.setMsgContent(currentMsgTarget);
        currentTrace.setTraceEndTime(realEnd, backtraceNanos);
        currentTrace.setForeground(foreground);
        if (message != null) {
            currentTrace.setWhen(message.getWhen() - dispatchUptime);
            currentTrace.setTarget(currentMsgTarget);
            currentTrace.setWhat(message.what);
            if (message.getCallback() != null) {
                currentTrace.setCallback(message.getCallback().getClass().getName());
            }
        }

        // Incrementing msgId makes any pending dump message stale, so the handler treats it as a
        // finished message.
        lastMsgEndTime = realEnd;
        lastTraceEndNanos = backtraceNanos;
        currentMsgTarget = null;
        msgId++;
        // If samples had grown the delay, it is reset to the base and a dump is re-posted right
        // away with the new id, so the next long message is sampled at the base delay.
        synchronized (this) {
            if (nextDumpDelay != baseDumpDelay) {
                nextDumpDelay = baseDumpDelay;
                sendDumpMessage();
            }
        }
    }

    /**
     * Clearing the old dump first keeps at most one dump message pending. The message carries the
     * msgId current when it was posted.
     */
    private void sendDumpMessage() {
        if (dumpEnabled && foreground) {
            handler.removeMessages(MSG_DUMP_STACK_TRACE);
            Logger2.log("Papm.LooperMonitor", "sendDumpMessage, msgId:%d, nextDumpStackTimeout:%d", msgId, nextDumpDelay);
            Message message = handler.obtainMessage("LooperMonitor#dump", MSG_DUMP_STACK_TRACE, msgId);
            handler.sendMessageDelayed("LooperMonitor#dump", message, nextDumpDelay);
        }
    }

    /**
     * Carries the posting wall time, which the handler compares with its own run time.
     */
    private void sendFreezeCheck() {
        Message message = handler.obtainMessage("LooperMonitor#freezeCheck", MSG_FREEZE_CHECK, System.currentTimeMillis());
        handler.sendMessageDelayed("LooperMonitor#freezeCheck", message, 5000);
    }

    /**
     * Returns 0 below API 17, so nanosecond fields are 0 there; the > 0 checks in recordMessage
     * treat 0 as unset.
     */
    public static long now() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return SystemClock.elapsedRealtimeNanos();
        }
        return 0;
    }

    /**
     * Once msgTraces holds more than traceCapacity entries, the oldest is taken off, reset through
     * update and re-added at the tail, so the size stays at traceCapacity + 1.
     */
    private MessageTrace obtainTrace(MessageType type, long msgId) {
        MessageTrace msgTrace;
        if (msgTraces.size() > traceCapacity) {
            msgTrace = msgTraces.pollFirst();
            msgTrace.update(type, msgId);
        } else {
            msgTrace = new MessageTrace(type, msgId);
        }
        msgTraces.addLast(msgTrace);
        return msgTrace;
    }

    /**
     * Copies every deque so the JSON reflects one moment, while the threads keep writing to the
     * live deques. Any failure is reported through reportFailure and yields an empty string.
     */
    public String getSnapshot(boolean isAnr) {
        try {
            List<MessageTrace> pendingTraces = null;
            // Only an ANR snapshot walks the message queue for pending messages; otherwise
            // pendingTraces stays null.
            if (isAnr) {
                pendingTraces = new ArrayList<>();
                // 采集pending trace
                MsgQueueAccessor msgQueueAccessor = MsgQueueAccessor.getInstance();
                traverseMsgQueue(msgQueueAccessor.getHead(), msgQueueAccessor.getNextField(), pendingTraces, 0);
            }
            Deque<MessageTrace> traces = new LinkedList<>(msgTraces);
            // Drops leading traces that ended before the window; because traces are in time order,
            // the loop stops at the first one inside it. With a 10000 window and a last end at
            // 50000, traces ending before 40000 are removed.
            if (snapshotWindow > 0 && !traces.isEmpty()) {
                long windowStartTime = traces.getLast().getTraceEndTime() - snapshotWindow;
                Iterator<MessageTrace> iterator = traces.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getTraceEndTime() < windowStartTime) {
                        iterator.remove();
                    } else {
                        break;
                    }
                }
            }
            long lastMsgId = msgId;
            String candidateMsgTarget = currentMsgTarget;
            LinkedList<MsgStackTraceCollect> traceCollects = new LinkedList<>(stackTraceCollects);
            LinkedList<StartAndEndTime> freezeSnapshot = new LinkedList<>(freezeTimestamps);
            LinkedList<ProcessCpuUsage> cpuSnapshot = new LinkedList<>(cpuUsages);
            MsgTraceSnapshot snapshot = new MsgTraceSnapshot(lastMsgId, traces, traceCollects, candidateMsgTarget, freezeSnapshot, pendingTraces, foreground, cpuSnapshot);
            return JsonUtils.toJson(snapshot);
        } catch (Throwable e) {
            reportFailure("get_snapshot_failed", e.toString());
        }
        return "";
    }


    /**
     * Walks the queue's linked list through the reflected next field, recursing once per message
     * and stopping after 50 messages or at the end of the list. A thrown error ends the walk but
     * keeps the messages already collected.
     */
    private void traverseMsgQueue(Message head, Field nextField, List<MessageTrace> pendingTraces, int depth) {
        if (head == null || depth == 50) {
            return;
        }
        try {
            MessageTrace pendingTrace = new MessageTrace(MessageType.PENDING, 0);
            if (head.getCallback() != null) {
                pendingTrace.setCallback(head.getCallback().getClass().getName());
            }
            if (head.getTarget() != null) {
                pendingTrace.setTarget(head.getTarget().getClass().getName());
            }
            // A positive value means the message is due in the future; a negative one means it is
            // overdue.
            pendingTrace.setWhen(head.getWhen() - SystemClock.uptimeMillis());
            pendingTrace.setWhat(head.what);
            pendingTrace.setMsgContent(head.toString());
            pendingTraces.add(pendingTrace);

            traverseMsgQueue((Message) nextField.get(head), nextField, pendingTraces, depth + 1);
        } catch (Throwable throwable) {
            Logger2.log("Papm.LooperMonitor", "traversalMsgInMsgQueue throw:%s", throwable);
        }
    }

    /**
     * Rebuilds a snapshot from getSnapshot's JSON and annotates each trace against anrTimestamp
     * before serializing the trace list. It returns an empty string if the JSON can't be read, has
     * no traces, or the work throws.
     */
    public String parseSnapshot(String snapshotText, long anrTimestamp) {
        try {
            MsgTraceSnapshot snapshot = JsonUtils.fromJson(snapshotText, MsgTraceSnapshot.class);

            if (snapshot == null) {
                Logger2.log("Papm.LooperMonitor", "parseMsgTraceSnapshot failed");
                return "";
            }
            Deque<MessageTrace> traces = snapshot.msgTraces;
            if (traces == null || traces.isEmpty()) {
                return "";
            }

            fillRunningTrace(snapshot, anrTimestamp);
            attachStackTraces(snapshot);
            Deque<StartAndEndTime> freezeTimestamps = snapshot.freezeTimestamps;
            for (MessageTrace trace : traces) {
                long startTime = trace.getTraceStartTime();
                long endTime = trace.getTraceEndTime();
                // A trace counts as running when the ANR time falls inside its range, ends
                // included.
                if (anrTimestamp >= startTime && anrTimestamp <= endTime) {
                    trace.setRunning(true);
                }
                if (freezeTimestamps != null) {
                    for (StartAndEndTime timestamp : freezeTimestamps) {
                        long freezeStartTime = timestamp.startTime;
                        long freezeEndTime = timestamp.endTime;
                        // Overlapping freeze windows are clipped to the trace: a trace from 1000
                        // to 5000 and a freeze from 4000 to 9000 give 4000..5000.
                        if (startTime <= freezeEndTime && endTime >= freezeStartTime) {
                            List<StartAndEndTime> frozenTimestamps = trace.getFreezeTimestamps();
                            if (frozenTimestamps == null) {
                                frozenTimestamps = new ArrayList<>();
                                trace.setFreezeTimestamps(frozenTimestamps);
                            }
                            long start = Math.max(startTime, freezeStartTime);
                            long end = Math.min(endTime, freezeEndTime);
                            frozenTimestamps.add(new StartAndEndTime(start, end));
                        }
                    }
                }
                if (snapshot.processCpuUsages != null) {
                    for (ProcessCpuUsage usage : snapshot.processCpuUsages) {
                        // An overlapping CPU sample is attached whole, not clipped.
                        if (startTime <= usage.endTime && endTime >= usage.startTime) {
                            List<ProcessCpuUsage> processCpuUsages = trace.getProcessCpuUsages();
                            if (processCpuUsages == null) {
                                processCpuUsages = new ArrayList<>();
                                trace.setProcessCpuUsages(processCpuUsages);
                            }
                            processCpuUsages.add(usage);
                        }
                    }
                }
                trace.parseSelfMsgContent();
            }

            if (snapshot.pendingMessages != null) {
                // Pending queue messages are appended after the history, so they follow it in the
                // output.
                traces.addAll(snapshot.pendingMessages);
            }
            return JsonUtils.toJson(traces);
        } catch (Throwable throwable) {
            Logger2.log("Papm.LooperMonitor", "parseMsgTraceSnapshot throw:" + throwable);
            reportFailure("parse_snapshot_failed", throwable.toString());
        }
        return "";
    }

    /**
     * When the ANR time is past the last trace's end, adds a synthetic trace covering the gap,
     * typed by classifyMessage from the content that was running at snapshot time. With the last
     * end at 20000 and the ANR at 26000, the trace lasts 6000 ms.
     */
    public void fillRunningTrace(MsgTraceSnapshot snapshot, long anrTimestamp) {
        if (snapshot == null) {
            return;
        }
        Deque<MessageTrace> traces = snapshot.msgTraces;
        if (traces == null || traces.isEmpty()) {
            return;
        }
        MessageTrace lastMsg = traces.getLast();
        long lastMsgEndTime = lastMsg.getTraceEndTime();

        String msgContent = snapshot.msgContent;
        if (anrTimestamp > lastMsgEndTime) {
            Logger2.log("Papm.LooperMonitor", "can not find running msg, create one, anrTime:%d, lastMsgEndTime:%d", anrTimestamp, lastMsgEndTime);
            long duration = anrTimestamp - lastMsgEndTime;
            MessageType type = classifyMessage(msgContent, duration);
            MessageTrace trace = new MessageTrace(type, snapshot.msgId);
            trace.setTraceStartTime(lastMsgEndTime, lastMsg.endTime);
            trace.setMsgCount(1);
            trace.setMsgContent(snapshot.msgContent);
            // The end nanos add the millisecond duration times 1,000,000 to the start nanos.
            trace.setTraceEndTime(anrTimestamp, trace.beginTime + duration * 1_000000);
            trace.setWallDuration(duration);
            trace.setForeground(snapshot.isForeground);
            traces.add(trace);
        }
    }

    /**
     * Gives each trace the sample group with its msgId. An IDLE trace whose samples include any
     * stack that is not nativePollOnce is relabelled FAKE_IDLE.
     */
    public void attachStackTraces(MsgTraceSnapshot snapshot) {
        Deque<MessageTrace> traces = snapshot.msgTraces;
        Deque<MsgStackTraceCollect> stackTraceCollects = snapshot.msgStackTraceCollects;
        if (traces == null || traces.isEmpty() || stackTraceCollects == null || stackTraceCollects.isEmpty()) {
            return;
        }
        for (MessageTrace messageTrace : traces) {
            for (MsgStackTraceCollect stackTraceCollect : stackTraceCollects) {
                if (stackTraceCollect.msgId == messageTrace.getMsgId()) {
                    messageTrace.setMsgStackTraces(stackTraceCollect.msgStackTraceList);
                    if (SafeCollections.safeEquals(messageTrace.getMsgTraceType(), MessageType.IDLE.getLabel())
                        && isFakeIdle(stackTraceCollect.msgStackTraceList)) {
                        messageTrace.setMsgTraceType(MessageType.FAKE_IDLE.getLabel());
                    }
                }
            }
        }
    }

    /**
     * Uses the same order as recordMessage, but null content counts as IDLE, since recordMessage
     * clears the content once a message ends.
     */
    private MessageType classifyMessage(String msgContent, long duration) {
        MessageType msgType;
        if (msgContent == null) {
            msgType = MessageType.IDLE;
        } else if (duration >= freezeThreshold) {
            msgType = MessageType.HUGE;
        } else if (msgContent.contains("ActivityThread$H")) {
            msgType = MessageType.SYSTEM;
        } else {
            msgType = MessageType.COLLECT;
        }
        return msgType;
    }

    /**
     * Null input, or input whose frames all start with '#', counts as not idle.
     */
    private boolean isIdleStack(StackTraceElement[] stackTraceElements) {
        // the first frame not starting with '#' tells whether the looper waits in nativePollOnce
        if (stackTraceElements == null) {
            return false;
        }
        boolean idle = false;
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            String stackTrace = stackTraceElement.toString();
            if (stackTrace.charAt(0) != '#') {
                idle = stackTrace.contains("android.os.MessageQueue.nativePollOnce");
                break;
            }
        }
        return idle;
    }

    private boolean isIdleStack(String stackTrace) {
        // the first line not starting with '#' tells whether the looper waits in nativePollOnce
        boolean idle = false;
        // Each line of the sampled text is checked like one frame; text with no line free of '#'
        // counts as not idle.
        String[] stacks = SafeCollections.split(stackTrace, "\n");
        for (String stack : stacks) {
            if (stack.charAt(0) != '#') {
                idle = stack.contains("android.os.MessageQueue.nativePollOnce");
                break;
            }
        }
        return idle;
    }

    /**
     * True when any sample was taken outside nativePollOnce; null or empty input gives false.
     */
    private boolean isFakeIdle(List<MsgStackTrace> traces) {
        if (traces == null) {
            return false;
        }
        boolean fakeIdle = false;
        try {
            for (MsgStackTrace trace : traces) {
                if (!trace.isNativePollOnce()) {
                    fakeIdle = true;
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.log("Papm.LooperMonitor", "isFakeIdle throw:" + e);
        }
        return fakeIdle;
    }

    /**
     * Only the first call proceeds. It creates the handler, reads the thresholds, installs a
     * dispatch hook, and starts the dump and freeze-check chains.
     */
    public void start(PrinterSource source) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        if (source == null) {
            return;
        }

        config = source;
        HandlerThread thread = ApmThreadManager.getInstance().getHandlerThread(ApmThreadManager.ThreadKind.Caton);
        // messageCallback runs on this Caton handler thread's looper.
        handler = ApmThreadManager.getInstance().newHandlerWithCallback(thread.getLooper(), messageCallback);

        PrinterState state = source.getState();
        // A missing state falls back to a default PrinterState.
        state = state != null ? state : new PrinterState();
        nextDumpDelay = baseDumpDelay = state.getBaseDumpDelay();
        dumpDelayStep = state.getDumpDelayStep();
        freezeThreshold = state.getFreezeThreshold();
        traceCapacity = state.getTraceCapacity();
        catonThresholdWithStack = state.getCatonThresholdWithStack();
        catonThresholdWithoutStack = state.getCatonThresholdWithoutStack();
        // Dumping, native stacks, thread state and stack sampling work only in the main process.
        dumpEnabled = state.dumpEnabled && ApmContext.getInstance().isMainProcess();
        nativeStackEnabled = state.nativeStackEnabled && ApmContext.getInstance().isMainProcess();
        threadStateEnabled = state.threadStateEnabled && ApmContext.getInstance().isMainProcess();
        catonEnabled = state.catonEnabled;
        snapshotWindow = state.snapshotWindow;
        stackSamplingEnabled = state.stackSamplingEnabled && ApmContext.getInstance().isMainProcess() && source.isStackSampling();

        Logger2.init(state.initLog);

        boolean success = false;
        // try hook observer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && state.hookObserverEnabled) {
            try {
                Class<?> LooperObserver = Class.forName("android.os.Looper$Observer");
                HookObserver hookObserver = new HookObserver();
                Object destObj = LooperObserver.cast(
                        Proxy.newProxyInstance(LooperObserver.getClassLoader(), new Class[]{LooperObserver},
                                hookObserver));
                Field sObserver = Looper.class.getDeclaredField("sObserver");
                sObserver.setAccessible(true);
                sObserver.set(Looper.getMainLooper(), destObj);
                success = true;
                Logger2.log("Papm.LooperMonitor", "hook observer success");
            } catch (Throwable throwable) {
                Logger2.log("Papm.LooperMonitor", "hook observer throw:" + throwable);
            }
        }
        if (!success) {
            source.addPrinter(this);
        }

        // foreground must be set before the first sendDumpMessage, which skips posting while it is
        // false.
        foreground = source.isForeground();
        source.setAppStateListener(this);

        GcTraceHelper.getInstance().init(source);

        sendDumpMessage();

        if (state.freezeCheckEnabled) {
            sendFreezeCheck();
        }

        // The first freeze check fires 5000 ms later, so this baseline is in place before it
        // computes CPU time.
        lastCpuElapsed = Process.getElapsedCpuTime();
    }

    public boolean isDumpEnabled() {
        return dumpEnabled;
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Sends an error report whose extras carry the failure key as reason and the text as
     * detailInfo.
     */
    public void reportFailure(String key, String value) {
        Map<String, String> extraInfo = new HashMap<>();
        SafeCollections.putSafe(extraInfo, "reason", key);
        SafeCollections.putSafe(extraInfo, "detailInfo", value);
        ErrorReportParams param = new ErrorReportParams.Builder().setModule(111212).setErrorCode(101).setExtras(extraInfo).build();
        EventTracker.getInstance().report(param);
    }

    /**
     * The JVM initializes this class once, on first access, which creates the single instance.
     */
    private static class SingletonHolder {
        static final LooperMonitor instance = new LooperMonitor();
    }
}
