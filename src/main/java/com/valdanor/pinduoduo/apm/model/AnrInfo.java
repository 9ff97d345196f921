/*
 * Holds one captured incident report: timing, process, device and version data, several text dumps
 * and a list of thread stacks. Fields are private with getters only and can be set only through
 * Builder. Builder writes straight into one instance and logs some sections line by line through
 * ApmLogger. build returns that instance only if at least one thread stack was set, and null
 * otherwise.
 */
package com.valdanor.pinduoduo.apm.model;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.apm.common.ApmLogger;

import java.util.List;
import java.util.Map;

public class AnrInfo {

    private String appVersion;

    private String deviceModel;

    private long happenTime;

    private long timeCost;

    private String processName;

    private String description;

    private String dumpInfo;
    private String reason;
    private String cpuInfo;
    private String memoryInfo;
    private String storageInfo;
    private String logInfo;
    private String deviceInfo;
    private String traceInfo;

    private String logFile;

    private boolean foreground;

    private Map<String, String> extras;

    /**
     * This list is required: build returns null unless it is non-null and non-empty.
     */
    private List<ThreadStackInfo> threads;

    private int level;

    public long getTimeCost() {
        return timeCost;
    }

    public long getHappenTime() {
        return happenTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public List<ThreadStackInfo> getThreads() {
        return threads;
    }

    public String getProcessName() {
        return processName;
    }

    public String getDescription() {
        return description;
    }

    public String getLogFile() {
        return logFile;
    }

    public String getTraceInfo() {
        return traceInfo;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getReason() {
        return reason;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getStorageInfo() {
        return storageInfo;
    }

    public String getDumpInfo() {
        return dumpInfo;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The constructor is private, so Builder is the only way to get an instance.
     */
    private AnrInfo() {
    }

    public static class Builder {
        /**
         * build returns this same object, so setters called after build still change the AnrInfo
         * already handed out.
         */
        private AnrInfo anrInfo;

        private Builder() {
            anrInfo = new AnrInfo();
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setAppVersion(String appVersion) {
            anrInfo.appVersion = appVersion;
            return this;
        }

        public Builder setHappenTime(long happenTime) {
            anrInfo.happenTime = happenTime;
            return this;
        }

        public Builder setTimeCost(long timeCost) {
            anrInfo.timeCost = timeCost;
            return this;
        }

        public Builder setProcessName(String processName) {
            anrInfo.processName = processName;
            return this;
        }

        public Builder setCpuInfo(String info) {
            anrInfo.cpuInfo = info;
            return this;
        }

        public Builder setDeviceInfo(String info) {
            anrInfo.deviceInfo = info;
            return this;
        }

        public Builder setLogFile(String logFile) {
            anrInfo.logFile = logFile;
            return this;
        }

        public Builder setTraceInfo(String traceInfo) {
          anrInfo.traceInfo = traceInfo;
          return this;
        }

        public Builder setDescription(String description) {
            // Null becomes "", so getDescription does not return null once this setter has run; if
            // it is never called, the field stays null.
            anrInfo.description = description == null ? "" : description;
            return this;
        }

        /**
         * reason and memoryInfo are echoed to the debug log one line per entry, after a header
         * line. storageInfo is appended to a single line instead.
         */
        public Builder setReason(String reason) {
            anrInfo.reason = reason;
            ApmLogger.debug("Papm.AnrInfo.Builder", "reasonAndCpuUsage:");
            logLines(reason);
            return this;
        }

        public Builder setMemoryInfo(String memoryInfo) {
            anrInfo.memoryInfo = memoryInfo;
            ApmLogger.debug("Papm.AnrInfo.Builder", "memoryInfo:");
            logLines(memoryInfo);
            return this;
        }

        public Builder setStorageInfo(String storageInfo) {
            anrInfo.storageInfo = storageInfo;
            ApmLogger.debug("Papm.AnrInfo.Builder", "dataStorageSize:" + storageInfo);
            return this;
        }

        public Builder setDumpInfo(String dumpInfo) {
            anrInfo.dumpInfo = dumpInfo;
            return this;
        }

        public Builder setLogInfo(String logInfo) {
            anrInfo.logInfo = logInfo;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            anrInfo.extras = extras;
            return this;
        }

        public Builder setLevel(int level) {
            anrInfo.level = level;
            return this;
        }

        public Builder setThreads(List<ThreadStackInfo> threads) {
            anrInfo.threads = threads;
            return this;
        }

        public Builder setForeground(boolean isForeground) {
            anrInfo.foreground = isForeground;
            return this;
        }

        public AnrInfo build() {
            // A report without thread stacks is rejected. For example, never calling setThreads,
            // or passing an empty list, makes build return null, so callers must check for null.
            if (anrInfo != null && anrInfo.threads != null && !anrInfo.threads.isEmpty()) {
                return anrInfo;
            }
            return null;
        }

        /**
         * Null or empty text logs nothing. Other text is split on newlines by
         * SafeCollections.split and each piece is logged; nothing is logged if split returns null.
         */
        private void logLines(String result) {
            if (TextUtils.isEmpty(result)) {
                return;
            }
            String[] lines = SafeCollections.split(result, "\n");
            if (lines == null) {
                return;
            }
            for (String line : lines) {
                ApmLogger.debug("Papm.AnrInfo.Builder", line);
            }
        }
    }

}
