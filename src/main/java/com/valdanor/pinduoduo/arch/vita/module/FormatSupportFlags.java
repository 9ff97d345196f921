/*
 * Packs three format-support booleans into one bit mask at construction and keeps it only as an
 * immutable decimal string.
 */
package com.valdanor.pinduoduo.arch.vita.module;

public class FormatSupportFlags {
    private static final int FLAG_BIT_0 = 1;
    private static final int FLAG_BIT_1 = 2;
    private static final int FLAG_BIT_2 = 4;

    private final String supportFormatsFlag;

    public FormatSupportFlags(boolean support1, boolean support2, boolean support3) {
       long flagValue = 0;
        if (support1) {
            flagValue |= FLAG_BIT_0;
        }
        if (support2) {
            flagValue |= FLAG_BIT_1;
        }
        if (support3) {
            flagValue |= FLAG_BIT_2;
        }
        // The set bits add up to 0 through 7. For example, support1 and support3 give 1|4 = 5,
        // stored as "5", and all three false give "0".
        supportFormatsFlag = String.valueOf(flagValue);
    }

    public String getSupportFormatsFlag() {
        return supportFormatsFlag;
    }
}
