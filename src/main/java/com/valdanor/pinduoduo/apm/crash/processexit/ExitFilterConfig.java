package com.valdanor.pinduoduo.apm.crash.processexit;

import java.util.List;
import java.util.Map;

/**
 * Which process exits are reported and how they are tagged. Every field may be null.
 */
public class ExitFilterConfig {

    /**
     * An exit whose text contains one of these is not reported.
     */
    public List<String> ignoredDescriptions;

    /**
     * Reason code (as a decimal string) to the AB key that must be on for background exits of
     * that reason to be reported.
     */
    public Map<String, String> reasonSwitches;

    public List<ExitTagRule> tagRules;

    public static class ExitTagRule {
        /**
         * Regular expression matched against the whole exit text.
         */
        public String pattern;

        public String tag;
    }
}
