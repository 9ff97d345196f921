package com.valdanor.deliver.assignment.mall.constant;

/**
 * Mall task states (show_status). The mall filter's tab index is used as the status value, so
 * WAIT_PICK and WAIT_CHECK follow the tab order.
 */
public enum TaskStatus {
    WAIT_PICK(0),
    WAIT_CHECK(1),
    CANCELED(3),
    TERMINAL(4);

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
