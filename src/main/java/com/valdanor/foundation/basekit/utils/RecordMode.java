/*
 * Maps each record mode to a fixed string value that getValue returns.
 */
package com.valdanor.foundation.basekit.utils;

public enum RecordMode {

    WEB_RECORD_VIDEO("myvideo"),
    NORMAL(""),;

    private String value;

    RecordMode(String value) {
        this.value = value;

    }

    public String getValue() {
        return value;
    }
}
