/*
 * Immutable pair of a tag and a strategy code. The constructor takes the code first, as status, in
 * the reverse order of ABExpStrategyInfo.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

public class ABExpTagInfo {
    private static final int NO_STRATEGY = -1;
    private String tag;
    private int strategy = NO_STRATEGY;

    public ABExpTagInfo(int status, String tag) {
        this.strategy = status;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public int getStrategy() {
        return strategy;
    }

}
