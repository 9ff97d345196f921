package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * Envelope of a JSON report: its type, a unique id and the payload serialized as text.
 */
public class BaseReportInfo {
    private String type;
    private String id;
    private String payload;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }

    public static class Builder {
        private final BaseReportInfo info = new BaseReportInfo();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setType(String type) {
            info.type = type;
            return this;
        }

        public Builder setId(String id) {
            info.id = id;
            return this;
        }

        public Builder setPayload(String payload) {
            info.payload = payload;
            return this;
        }

        public BaseReportInfo build() {
            return info;
        }
    }
}
