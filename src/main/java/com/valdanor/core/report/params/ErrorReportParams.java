/*
 * Builds the parameters for an error report. The builder collects tags (url, server IP, HTTP
 * method, error code and message, module, page details), optional extras and long maps, and a
 * weakly held Context. build() passes them to the base using the ReportType chosen through
 * ErrorType. The id depends on both the type and the call order: setUrl uses the URL as the id
 * only for API and resource errors, and setModule uses the module number only for custom errors.
 * For that reason, setType must be called before either of them. The base's sampled and urgent
 * flags are always false here.
 */
package com.valdanor.core.report.params;

import android.content.Context;

import com.valdanor.core.report.api.ReportType;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 错误上报参数
 */
public class ErrorReportParams extends BaseReportParams {

    private ErrorReportParams(Builder builder) {
        super(builder.type, builder.id, builder.tags, builder.extras,
                withoutNullValues(builder.longFields),
                withoutNullValues(builder.floatFields),
                false, builder.sampled, false
        );
        // The weak reference may already be cleared at this point; the base then receives a null
        // context.
        setContext(builder.contextRef == null ? null : builder.contextRef.get());
    }

    /**
     * Maps each public error kind to its ReportType, so setType can only choose one of the three
     * error report types.
     */
    public enum ErrorType {
        API_ERROR(ReportType.API_ERROR_REPORT),
        RESOURCE_ERROR(ReportType.RESOURCE_ERROR_REPORT),
        CUSTOM_ERROR(ReportType.CUSTOM_ERROR_REPORT);

        private final ReportType reportType;

        ErrorType(ReportType type) {
            this.reportType = type;
        }
    }

    public static class Builder {
        private final Map<String, String> tags = new HashMap<>();
        /**
         * Stays a custom error unless setType runs, which is why setModule sets the id when
         * setType is never called.
         */
        private ReportType type = ReportType.CUSTOM_ERROR_REPORT;
        private Map<String, String> extras;
        /**
         * 仅上报long类型的数据
         */
        private Map<String, Long> longFields;
        /**
         * 仅上报float类型的数据
         */
        private Map<String, Float> floatFields;
        /**
         * A weak reference does not prevent the Context from being garbage collected while the
         * builder is held.
         */
        private WeakReference<Context> contextRef;
        private boolean sampled;
        private String id;

        public Builder setType(ErrorType errorType) {
            this.type = errorType.reportType;
            return this;
        }

        /**
         * Example: after setType(API_ERROR), setUrl("u") sets the id to "u" and adds the tag
         * url=u; with the default custom type, only the tag is set.
         */
        public Builder setUrl(String url) {
            if (type == ReportType.API_ERROR_REPORT ||
                    type == ReportType.RESOURCE_ERROR_REPORT) {
                this.id = url;
            }
            SafeCollections.put(tags, "url", url);
            return this;
        }

        public Builder setServerIp(String ip) {
            SafeCollections.put(tags, "serverIp", ip);
            return this;
        }

        public Builder setHttpMethod(String method) {
            SafeCollections.put(tags, "httpMethod", method);
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            SafeCollections.put(tags, "errorCode", String.valueOf(errorCode));
            return this;
        }

        public Builder setErrorMsg(String errorMsg) {
            SafeCollections.put(tags, "errorMsg", errorMsg);
            return this;
        }

        /**
         * A later setModule or matching setUrl call overwrites the id. The module is stored as a
         * decimal string, so 12 becomes "12".
         */
        public Builder setModule(int module) {
            if (type == ReportType.CUSTOM_ERROR_REPORT) {
                this.id = String.valueOf(module);
            }
            SafeCollections.put(tags, "module", String.valueOf(module));
            return this;
        }

        public Builder setPageSn(int sn) {
            SafeCollections.put(tags, "pageSn", String.valueOf(sn));
            return this;
        }

        public Builder setPageUrl(String url) {
            SafeCollections.put(tags, "pageUrl", url);
            return this;
        }

        /**
         * Replaces the extras map; payload does the same.
         */
        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setLongFields(Map<String, Long> longFields) {
            this.longFields = longFields;
            return this;
        }

        public Builder setContext(Context context) {
            this.contextRef = context == null ? null : new WeakReference<>(context);
            return this;
        }

        public Builder module(int module) {
            return setModule(module);
        }

        public Builder errorCode(int errorCode) {
            return setErrorCode(errorCode);
        }

        public Builder errorMsg(String errorMsg) {
            return setErrorMsg(errorMsg);
        }

        public Builder payload(Map<String, String> extras) {
            return setExtras(extras);
        }

        public ErrorReportParams build() {
            return new ErrorReportParams(this);
        }
    }
}
