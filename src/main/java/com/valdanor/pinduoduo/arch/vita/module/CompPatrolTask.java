package com.valdanor.pinduoduo.arch.vita.module;

/**
 * A patrol over the installed components: schedules a read check of each.
 */
public interface CompPatrolTask {
    void patrol();
}
