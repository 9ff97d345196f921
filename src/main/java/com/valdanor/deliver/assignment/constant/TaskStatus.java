package com.valdanor.deliver.assignment.constant;

/**
 * Courier task states (TaskInfo.task_status) that end a task.
 */
public enum TaskStatus {
    CANCELED(4),
    TERMINED(5);

    public final int code;

    TaskStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }
}
