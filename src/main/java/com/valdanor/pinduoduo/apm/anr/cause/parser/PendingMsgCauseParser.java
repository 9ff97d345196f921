package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;

/**
 * Finds the ANR cause in the messages pending on the main queue; supplied by the host.
 */
public interface PendingMsgCauseParser {
    /**
     * Returns true when it filled the cause.
     */
    boolean parse(String[] pendingMessages, AnrCause cause);
}
