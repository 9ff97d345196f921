/*
 * A process-wide singleton that works out why an ANR happened. Callers first supply the start
 * time, message-log text, pending messages and thread stacks through setters, then call
 * parseAnrCause. On first use it pulls the config and three parsers from the CrashReporter
 * callback, then tries the sources in a fixed order until one reports success.
 * replaceMainThreadStack uses the same config to rewrite the main thread's stack from a huge-task
 * or huge-message result, and reset clears the per-ANR inputs.
 */
package com.valdanor.pinduoduo.apm.anr.cause;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.model.ThreadStackInfo;
import com.valdanor.pinduoduo.apm.anr.cause.parser.MsgLogCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.PendingMsgCauseParser;
import com.valdanor.pinduoduo.apm.anr.cause.parser.ThreadStackCauseParser;
import com.valdanor.pinduoduo.apm.report.callback.CrashPluginCallback;
import com.valdanor.pinduoduo.apm.common.ApmLogger;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;

import java.util.Iterator;
import java.util.List;

public class AnrCauseParser {

    private static final String TAG = "Papm.CrashPlugin.AnrCauseParseHelper";

    private MsgLogCauseParser msgLogParser;

    private PendingMsgCauseParser pendingMsgParser;

    private ThreadStackCauseParser threadStackParser;

    private AnrCauseConfig config;

    /**
     * Must be positive before parsing; zero or negative means no ANR data was supplied, which is
     * why reset stores -1.
     */
    private long startTime = 0;

    private String msgLogText;

    private boolean debugEnabled;

    private String[] pendingMessages;

    private List<ThreadStackInfo> threadStacks;

    private static volatile AnrCauseParser instance;

    private AnrCauseParser() {
    }

    /**
     * Double-checked locking; the volatile field stops other threads from seeing a half-built
     * instance.
     */
    public static AnrCauseParser getInstance() {
        if (instance == null) {
            synchronized (AnrCauseParser.class) {
                if (instance == null) {
                    instance = new AnrCauseParser();
                }
            }
        }
        return instance;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void setMsgLogText(String msgLogText) {
        this.msgLogText = msgLogText;
    }

    public void setThreadStacks(List<ThreadStackInfo> threadStacks) {
        this.threadStacks = threadStacks;
    }

    public void setPendingMessages(String[] pendingMessages) {
        this.pendingMessages = pendingMessages;
    }

    private void setConfig(AnrCauseConfig anrConfig) {
        this.config = anrConfig;
    }

    private void setMsgLogParser(MsgLogCauseParser msgLogParser) {
        this.msgLogParser = msgLogParser;
    }

    private void setPendingMsgParser(PendingMsgCauseParser pendingMsgParser) {
        this.pendingMsgParser = pendingMsgParser;
    }

    private void setThreadStackParser(ThreadStackCauseParser threadStackParser) {
        this.threadStackParser = threadStackParser;
    }

    /**
     * Returns null when no data was supplied or parsing is disabled. Otherwise it returns an
     * AnrCause even when no parser succeeds or one throws, and that AnrCause may be only partly
     * filled.
     */
    public AnrCause parseAnrCause() {
        if (startTime <= 0) {
            ApmLogger.debug(TAG, "not init anr data!");
            return null;
        }

        // initParsers does nothing once a config is held, so the callback is asked again only
        // until a config has been obtained.
        initParsers( CrashReporter.getInstance().getCallback());

        if (config == null || !config.enableParse) {
            ApmLogger.debug(TAG, "not enable anr cause parse!");
            return null;
        }

        AnrCause anrCause = new AnrCause();

        // Sources are tried in order: message log, then pending messages, then thread stacks. The
        // first parser that returns true ends the search, so later sources never overwrite an
        // earlier result. A step is skipped when its switch is off, its input is missing or its
        // parser is null.
        try {
            if (config.enableMsgLogParse && !TextUtils.isEmpty(msgLogText) && msgLogParser != null) {
                ApmLogger.debug(TAG, "parse anr cause from msg log start!");
                if (msgLogParser.parse(msgLogText, startTime, debugEnabled, anrCause)) {
                    return anrCause;
                }
            }

            if (config.enablePendingMsgParse && pendingMessages != null && pendingMsgParser != null) {
                ApmLogger.debug(TAG, "parse anr cause from pending msg start!");
                if (pendingMsgParser.parse(pendingMessages, anrCause)) {
                    return anrCause;
                }
            }

            if (config.enableThreadStackParse && threadStacks != null && threadStackParser != null) {
                ApmLogger.debug(TAG, "parse anr cause from thread stacks start!");
                if (threadStackParser.parse(threadStacks, anrCause)) {
                    return anrCause;
                }
            }
        } catch (Exception ex) {
            // An exception from any parser skips the ones after it, and the partly filled cause is
            // still returned below.
            ApmLogger.warn(TAG, "Anr Cause Parse Error:", ex);
        }

        return anrCause;
    }

    /**
     * Keeps the first config obtained. If the callback returns null, a default AnrCauseConfig is
     * used; if it throws, config stays null and the next call tries again.
     */
    private void initConfig(CrashPluginCallback callback) {
        if (callback == null || config != null) {
            return;
        }

        try {
            AnrCauseConfig anrConfig = callback.getAnrCauseConfig();
            if (anrConfig == null) {
                ApmLogger.debug(TAG, "not get anr cause parse config!");
                anrConfig = new AnrCauseConfig();
            }

            setConfig(anrConfig);
        } catch (Exception ex) {
            ApmLogger.warn(TAG, "init anr cause parser error!", ex);
        }
    }

    /**
     * Runs only while config is still null, so the parsers are fetched along with the config, and
     * a later change in the callback has no effect. If the config fetch failed, the parsers are
     * still set now and fetched again on the next call.
     */
    private void initParsers(CrashPluginCallback callback) {
        if (callback == null || config != null) {
            return;
        }

        try {
            initConfig(callback);

            setMsgLogParser(callback.getMsgLogCauseParser());
            setPendingMsgParser(callback.getPendingMsgCauseParser());
            setThreadStackParser(callback.getThreadStackCauseParser());
        } catch (Exception ex) {
            ApmLogger.warn(TAG, "init anr cause parser error!", ex);
        }
    }

    /**
     * Returns null when replacement is disabled and an empty string when there is nothing to
     * replace. Otherwise it returns the main thread's ThreadStackInfo.replaceStack result, built
     * from the cause text.
     */
    public String replaceMainThreadStack(AnrCause anrCause, List<ThreadStackInfo> threadStacks) {
        initParsers( CrashReporter.getInstance().getCallback());

        if (config == null || !config.enableStackReplace) {
            ApmLogger.warn(TAG, "not enable main thread stack replace!");
            return null;
        }

        if (anrCause == null || TextUtils.isEmpty(anrCause.getCause()) || SafeCollections.size(threadStacks) == 0) {
            ApmLogger.warn(TAG, "empty date to replace stack!");
            return "";
        }

        AnrCause.CauseType causeType = anrCause.getType();
        // Only huge-task and huge-message causes are put into the stack, and only the first
        // main-thread entry found is used.
        if (causeType == AnrCause.CauseType.HUGE_MESSAGE || causeType == AnrCause.CauseType.HUGE_TASK) {
            Iterator iterator = SafeCollections.iterator(threadStacks);
            while (iterator.hasNext()) {
                ThreadStackInfo stackInfo = (ThreadStackInfo) iterator.next();
                if (stackInfo.isMainThread()) {
                    return stackInfo.replaceStack(anrCause.getCause());
                }
            }
        }

        return "";
    }

    /**
     * Clears only the per-ANR inputs; the config and parsers stay cached for the next ANR.
     */
    public void reset() {
        setStartTime(-1);
        setMsgLogText(null);
        setDebugEnabled(false);
        setPendingMessages(null);
        setThreadStacks(null);
    }
}
