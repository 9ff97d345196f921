/*
 * Value object pairing a StrategyCode with an optional message. Built only through the static
 * factories; the single-argument forms leave message null.
 */
package com.valdanor.pinduoduo.arch.config.exception;

/**
 * 失败后的重试规则， 有两种， SLEEP表示每次重试前都睡多久，NO_MORE 表示不再重试
 */
public class RetryStrategy {

    public StrategyCode code;
    String message;

    private RetryStrategy(StrategyCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public static RetryStrategy create(StrategyCode code, String message) {
        return new RetryStrategy(code,message);
    }

    public static RetryStrategy create(StrategyCode code) {
        return new RetryStrategy(code,null);
    }

    /**
     * Returns a new instance on each call, so instances cannot be compared by identity.
     */
    public static RetryStrategy createNoMore() {
        return new RetryStrategy(StrategyCode.NO_MORE, null);
    }

    public enum StrategyCode {
        NO_MORE, SLEEP;
    }


}
