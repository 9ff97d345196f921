/*
 * Builds the parameters for a custom monitoring report. The builder keeps references to the maps
 * the caller supplies, plus a numeric id. build() passes them to the base with type CUSTOM_REPORT,
 * the id as a decimal string, and urgent always false. Long and float maps become one-element
 * lists with null entries dropped. Status code, server IP and protocol are copied only when set,
 * while the timeout is always copied.
 */
package com.valdanor.core.report.params;

import com.valdanor.core.report.api.ReportType;

import java.util.Map;

/**
 *自定义监控数据上报
 */
public class CustomReportParams extends BaseReportParams {

    private CustomReportParams(Builder builder) {
        // If setId is never called, the id is the string "0", because the builder's long field
        // defaults to zero.
        super(ReportType.CUSTOM_REPORT, String.valueOf(builder.id), builder.tags, builder.extras,
                withoutNullValues(builder.longFields),
                withoutNullValues(builder.floatFields),
                builder.sampled, builder.debug, false
        );
        // Zero is treated as unset here; the base field already defaults to 0.
        if (builder.statusCode != 0) {
            setStatusCode(builder.statusCode);
        }
        if (builder.serverIp != null) {
            setServerIp(builder.serverIp);
        }
        if (builder.protocol != null) {
            setProtocol(builder.protocol);
        }
        // Applied unconditionally, so the builder's 10000 default replaces the base default even
        // when nothing was set.
        setTimeoutMs(builder.timeoutMs);
    }

    public static class Builder {
        private long id;
        private Map<String, String> tags;
        private Map<String, String> extras;
        /**
         * 仅上报long类型的数据
         */
        private Map<String, Long> longFields;


        /**
         * 仅上报float类型的数据
         */
        private Map<String, Float> floatFields;
        private boolean sampled;
        private boolean debug;

        private int statusCode;
        private String serverIp;
        private String protocol;
        private int timeoutMs = 10000;

        /**
         * Keeps the caller's map by reference: edits made before build() appear in the report,
         * while edits made after it do not, because the base copies the map.
         */
        public Builder setTags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder markSampled() {
            this.sampled = true;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setLongFields(Map<String, Long> longFields) {
            this.longFields = longFields;
            return this;
        }

        public Builder setFloatFields(Map<String, Float> floatFields) {
            this.floatFields = floatFields;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        /**
         * id, groupId and setGroupId all write the same field, so the last call wins.
         */
        public Builder id(long id) {
            return setId(id);
        }

        public Builder groupId(long id) {
            return setId(id);
        }

        public Builder setGroupId(long id) {
            return setId(id);
        }

        public Builder tags(Map<String, String> tags) {
            return setTags(tags);
        }

        public Builder extras(Map<String, String> extras) {
            return setExtras(extras);
        }

        /**
         * stringData, setStringDataMap and extras each replace the whole extras map instead of
         * merging into it.
         */
        public Builder stringData(Map<String, String> extras) {
            return setExtras(extras);
        }

        public Builder setStringDataMap(Map<String, String> extras) {
            return setExtras(extras);
        }

        public Builder longData(Map<String, Long> longFields) {
            return setLongFields(longFields);
        }

        public Builder setLongDataMap(Map<String, Long> longFields) {
            return setLongFields(longFields);
        }

        public Builder floatData(Map<String, Float> floatFields) {
            return setFloatFields(floatFields);
        }

        public CustomReportParams build() {
            return new CustomReportParams(this);
        }
    }
}
