package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;
import com.valdanor.pinduoduo.apm.model.ThreadStackInfo;

import java.util.List;

/**
 * Finds the ANR cause in the thread stacks of the trace; supplied by the host.
 */
public interface ThreadStackCauseParser {
    /**
     * Returns true when it filled the cause.
     */
    boolean parse(List<ThreadStackInfo> threadStacks, AnrCause cause);
}
