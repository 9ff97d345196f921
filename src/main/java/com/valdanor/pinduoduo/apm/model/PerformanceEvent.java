/*
 * Performance sample whose public fields are written to JSON under the Gson names shown; toString
 * returns that JSON. Builder fills the fields the caller supplies and turns empty version strings
 * into fixed values. build adds the process name and the current Java heap figures from Runtime,
 * or returns null when no main-thread stack was set.
 */
package com.valdanor.pinduoduo.apm.model;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.utils.DeviceUtil2;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerformanceEvent {

    @SerializedName("id")
    public String eventId;

    @SerializedName("pid")
    public int pid;

    @SerializedName("realVersionCode")
    public int realVersionCode;

    @SerializedName("happenTime")
    public long happenTime;

    /**
     * Starts empty and only grows. addExtraInfo merges with putAll, so a later map overwrites the
     * same keys from an earlier one.
     */
    @SerializedName("extraInfo")
    public Map<String, String> extraInfo = new HashMap<>();

    @SerializedName("mainThreadStack")
    public List<String> mainThreadStack;

    @SerializedName("processName")
    public String processName;

    @SerializedName("appVersion")
    public String appVersion;

    @SerializedName("isForeground")
    public boolean foreground;

    @SerializedName("usageDuration")
    public long usageDuration;

    @SerializedName("totalMemory")
    public long totalMemory;

    @SerializedName("maxMemory")
    public long maxMemory;

    @SerializedName("freeMemory")
    public long freeMemory;

    /**
     * Only Builder creates events, and each Builder fills and returns the one event it holds.
     */
    private PerformanceEvent() {}

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    public static class Builder {
        private PerformanceEvent event;
        private Builder() {
            event = new PerformanceEvent();
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setMainThreadStack(List<String> stack) {
            event.mainThreadStack = stack;
            return this;
        }

        public Builder setUsageDuration(long duration) {
            event.usageDuration = duration;
            return this;
        }

        public Builder setHappenTime(long happenTime) {
            event.happenTime = happenTime;
            return this;
        }

        public Builder addExtraInfo(Map<String, String> extraInfo) {
            // A null map throws from putAll.
            event.extraInfo.putAll(extraInfo);
            return this;
        }

        public Builder setPid(int pid) {
            event.pid = pid;
            return this;
        }

        public Builder setEventId(String eventId) {
            event.eventId = eventId;
            return this;
        }

        public Builder setForeground(boolean isForeground) {
            event.foreground = isForeground;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            // Null or empty input becomes the fixed string "0.00.0" instead of staying null.
            if (TextUtils.isEmpty(appVersion)) {
                event.appVersion = "0.00.0";
            } else {
                event.appVersion = appVersion;
            }
            return this;
        }

        /**
         * Empty input gives 0. Other text goes through SafeIntParser, which decides what
         * non-numeric text becomes.
         */
        public Builder setRealVersionCode(String realVersionCode) {
            if (TextUtils.isEmpty(realVersionCode)) {
                event.realVersionCode = 0;
            } else {
                event.realVersionCode = SafeIntParser.parseInt(realVersionCode);
            }
            return this;
        }

        public PerformanceEvent build() {
            // Without a stack, build returns null before reading process or memory data. An empty
            // list still passes this check.
            if (event.mainThreadStack == null) {
                return null;
            }
            Application application = ApmContext.getInstance().getApplication();
            event.processName = DeviceUtil2.getProcessName(application);

            // Memory is sampled at build time, not when the event happened. totalMemory is the
            // heap currently reserved, maxMemory the limit it may grow to, and freeMemory the
            // unused part of totalMemory. For example, 64 MB total and 24 MB free means 40 MB in
            // use.
            event.totalMemory = Runtime.getRuntime().totalMemory();
            event.maxMemory = Runtime.getRuntime().maxMemory();
            event.freeMemory = Runtime.getRuntime().freeMemory();
            return event;
        }
    }


}
