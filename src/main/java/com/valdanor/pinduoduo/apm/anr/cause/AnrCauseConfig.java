package com.valdanor.pinduoduo.apm.anr.cause;

/**
 * Switches for ANR cause parsing; all off unless the host's config turns them on.
 */
public class AnrCauseConfig {
    public boolean enableParse;
    public boolean enableMsgLogParse;
    public boolean enablePendingMsgParse;
    public boolean enableThreadStackParse;
    public boolean enableStackReplace;
}
