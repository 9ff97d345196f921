package com.valdanor.deliver.assignment.constant;

/**
 * Query fields of the task list whose code (query_field_list[].code) the client acts on.
 */
public enum QueryFieldType {
    COMMUNITY("community"),
    HOUSE_NO("house_no");

    private final String code;

    QueryFieldType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
