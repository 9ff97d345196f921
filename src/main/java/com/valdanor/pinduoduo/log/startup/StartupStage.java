package com.valdanor.pinduoduo.log.startup;

/**
 * Startup stages in the order they are reached; DEFAULT until the first one.
 */
public enum StartupStage {
    DEFAULT, START, IDLE, COMPLETE
}
