/*
 * Checked IOException that carries an ErrorCode, a retry strategy and a message. All four
 * factories route to the three-argument one, which passes a null message on as an empty string.
 * The constructor turns a null strategy into NO_MORE.
 */
package com.valdanor.pinduoduo.arch.config.exception;

import java.io.IOException;

public class FrozenUpgradeException extends IOException {
    public ErrorCode errorCode;
    public RetryStrategy strategy;
    public String errMsg;

    private FrozenUpgradeException(ErrorCode code, RetryStrategy strategy, String errMsg) {
        // The superclass message is never null, whatever errMsg is.
        super(null != errMsg ? errMsg : "");
        this.errorCode = code;
        // Callers can read strategy.code without a null check.
        this.strategy = strategy == null ? RetryStrategy.createNoMore() : strategy;
        this.errMsg = errMsg;
    }

    public static FrozenUpgradeException create(ErrorCode code) {
        return create(code, RetryStrategy.createNoMore(), null);
    }

    public static FrozenUpgradeException create(ErrorCode code, RetryStrategy strategy) {
        return create(code, strategy, null);
    }

    public static FrozenUpgradeException create(ErrorCode code, RetryStrategy strategy, String errMsg) {
        // With this step, errMsg is never null for instances built through the factories.
        return new FrozenUpgradeException(code, strategy, errMsg == null ? "" : errMsg);
    }

    public static FrozenUpgradeException create(ErrorCode code, String errMsg) {
        return create(code, RetryStrategy.createNoMore(), errMsg);
    }
}
