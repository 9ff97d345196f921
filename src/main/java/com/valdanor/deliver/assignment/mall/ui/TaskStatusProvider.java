package com.valdanor.deliver.assignment.mall.ui;

/**
 * Exposes the current task status as an int, plus whether that status is waiting to pick or
 * waiting to check.
 */
public interface TaskStatusProvider {
    boolean isWaitingPick();
    boolean isWaitingCheck();
    int getCurrentTaskStatus();
}
