package com.valdanor.pinduoduo.apm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Header describing a report: its version, type and name, its time span and extra values.
 */
public class ExtraInfo {
    private int version;
    private String type;
    private String name;
    private long startTime;
    private long timeSeconds;
    private List<Object> values;

    public static class Builder {
        private final ExtraInfo info = new ExtraInfo();

        public static Builder create() {
            return new Builder();
        }

        public Builder setVersion(int version) {
            info.version = version;
            return this;
        }

        public Builder setType(int type) {
            info.type = String.valueOf(type);
            return this;
        }

        public Builder setType(String type) {
            info.type = type;
            return this;
        }

        public Builder setName(String name) {
            info.name = name;
            return this;
        }

        public Builder setStartTime(long startTime) {
            info.startTime = startTime;
            return this;
        }

        public Builder setTimeSeconds(long timeSeconds) {
            info.timeSeconds = timeSeconds;
            return this;
        }

        public Builder add(Object value) {
            if (info.values == null) {
                info.values = new ArrayList<>();
            }
            info.values.add(value);
            return this;
        }

        public ExtraInfo build() {
            return info;
        }
    }
}
