package com.valdanor.pinduoduo.apm.common.protocol;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.pinduoduo.apm.common.ApmContext;

import java.util.Map;

/**
 * One lag report: where the main thread stood, for how long, and on which page.
 */
public class ApmReportInfo {
    private String catonType;
    private long timestamp;
    private long costTime;
    private String stackTrace;
    private String threadName;
    private long threadId;
    private String pageUrl;
    private String className;
    private Map<String, String> extraInfo;

    public String getCatonType() {
        return catonType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCostTime() {
        return costTime;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public static class ApmReportInfoBuilder {
        private final ApmReportInfo info = new ApmReportInfo();

        public static ApmReportInfoBuilder newBuilder() {
            return new ApmReportInfoBuilder();
        }

        public ApmReportInfoBuilder catonType(String catonType) {
            info.catonType = catonType;
            return this;
        }

        public ApmReportInfoBuilder reportTime(long reportTime) {
            info.timestamp = reportTime;
            return this;
        }

        public ApmReportInfoBuilder costTime(long costTime) {
            info.costTime = costTime;
            return this;
        }

        public ApmReportInfoBuilder stackTrace(String stackTrace) {
            info.stackTrace = stackTrace;
            return this;
        }

        public ApmReportInfoBuilder threadName(String threadName) {
            info.threadName = threadName;
            return this;
        }

        public ApmReportInfoBuilder threadId(long threadId) {
            info.threadId = threadId;
            return this;
        }

        public ApmReportInfoBuilder extraInfo(Map<String, String> extraInfo) {
            info.extraInfo = extraInfo;
            return this;
        }

        /**
         * The page is the activity resumed last when the report is built.
         */
        public ApmReportInfo build() {
            Activity activity = ApmContext.getInstance().getResumedActivity();
            if (activity != null) {
                info.className = activity.getClass().getName();
                Intent intent = activity.getIntent();
                info.pageUrl = intent == null ? null : intent.getDataString();
            }
            return info;
        }
    }
}
