/*
 * Immutable pair of an experiment value and its strategy code; the constructor always overwrites
 * the -1 default on strategy.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

public class ABExpStrategyInfo {
    private static final int NO_STRATEGY = -1;
    private String value;
    private int strategy = NO_STRATEGY;

    public ABExpStrategyInfo(String value, int strategy) {
        this.strategy = strategy;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getStrategy() {
        return strategy;
    }
}
