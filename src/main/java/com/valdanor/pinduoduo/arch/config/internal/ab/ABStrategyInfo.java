/*
 * Holds a boolean AB value and an int strategy code, both set in the constructor and read through
 * getters with no setters. toString renders both fields.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

public class ABStrategyInfo {
    private boolean value;
    private int strategy;

    public ABStrategyInfo(boolean value, int strategy) {
        this.strategy = strategy;
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public int getStrategy() {
        return strategy;
    }

    @Override
    public String toString() {
        return "ABStrategyInfo{" +
                "value=" + value +
                ", strategy=" + strategy +
                '}';
    }
}
