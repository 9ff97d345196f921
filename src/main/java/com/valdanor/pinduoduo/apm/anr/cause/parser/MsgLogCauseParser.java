package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;

/**
 * Finds the ANR cause in the main looper's message log; supplied by the host.
 */
public interface MsgLogCauseParser {
    /**
     * Returns true when it filled the cause.
     */
    boolean parse(String msgLogText, long anrStartTime, boolean debug, AnrCause cause);
}
