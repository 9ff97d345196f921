package com.valdanor.deliver.schedule.filter;

import com.valdanor.foundation.uikit.utils.Descriptor;

/**
 * Sort orders of the schedule order list; the code is sent as sort_field.
 */
public enum SortField implements Descriptor {
    LEFT_TIME("按剩余时间排序", 1),
    ACCEPT_TIME("按接单时间排序", 2);

    private final String label;
    private final int code;

    SortField(String label, int code) {
        this.label = label;
        this.code = code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getCode() {
        return code;
    }
}
