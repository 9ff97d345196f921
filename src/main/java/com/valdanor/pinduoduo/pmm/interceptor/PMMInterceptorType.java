package com.valdanor.pinduoduo.pmm.interceptor;

/**
 * Kinds of report interceptors; the config's white list names them by description.
 */
public enum PMMInterceptorType {
    /**
     * Adds experiment tags to custom reports.
     */
    EXP("exp");

    private final String desc;

    PMMInterceptorType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
