/*
 * Holds the AB experiment tracking rules read from the remote config key
 * "ab_center.new_report_config", plus the compact item and wrapper types carried in AB payloads.
 * The getter returns the current list without locking when it is non-empty; otherwise it falls
 * into the synchronized loader. That loader parses the config, registers a change listener once
 * and keeps newConfigData non-null. The listener reparses under the same lock, and each parse
 * replaces the whole list and reports its wall, process-CPU and thread-CPU cost.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson.PddJson;
import com.valdanor.pinduoduo.aop_defensor.SafeUtils;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ABExpPairs {
    private static final String TAG = "PinRC.ABExpPairs";
    /**
     * Set only after the listener is registered, so a parse exception skips registration and the
     * next load retries it.
     */
    private AtomicBoolean parsed = new AtomicBoolean(false);

    /**
     * Declared volatile so the unlocked read in the getter sees a list published by a parse on
     * another thread.
     */
    private volatile List<AbExpTrackConfigModel> newConfigData = new CopyOnWriteArrayList<>();

    public List<AbExpTrackConfigModel> getAbExpTrackNewConfigData() {
        // Read once into a local so that the check and the return see the same list, even if a
        // parse replaces the field in between.
        List<AbExpTrackConfigModel> current = newConfigData;
        // A null or empty list, such as the result of parsing "[]", sends every call into the
        // locked loader, which reads and parses the config again.
        if (current == null || current.isEmpty()) {
            return loadNewConfig();
        }
        return current;
    }

    private synchronized List<AbExpTrackConfigModel> loadNewConfig() {
        // Rechecked under the lock because another thread may have loaded the list after the
        // unlocked check.
        if (newConfigData != null && !newConfigData.isEmpty()) {
            return newConfigData;
        }
        String rawConfig = RemoteConfig.instance().get("ab_center.new_report_config", "");
        // An empty config returns the current list without registering the listener, so a later
        // call tries again.
        if (TextUtils.isEmpty(rawConfig)) {
            Logger.warn(TAG, "parseAbExpTrackNewConfig expTrackDatas is empty");
            return newConfigData;
        }
        try {
            parseConfig(rawConfig);
            if (!parsed.get()) {
                RemoteConfig.instance().registerListener("ab_center.new_report_config", false, new ContentListener() {
                    @Override
                    public void onContentChanged(String key, String oldConf, String newConf) {
                        // Null new content keeps the previous list. The listener path parses
                        // under this object's lock.
                        if (newConf != null) {
                            synchronized (ABExpPairs.this) {
                                parseConfig(newConf);
                            }
                        }
                    }
                });
                parsed.set(true);
            }
            // Only this path replaces a null parse result with an empty list; a null set by the
            // listener is caught instead by the getter's null check.
            if (newConfigData == null) {
                newConfigData = new CopyOnWriteArrayList<>();
            }
        } catch (Exception e) {
            Logger.error(TAG, "parseAbExpTrackNewConfig exception", e);
        }
        return newConfigData;
    }

    private void parseConfig(String conf) {
        long start = System.currentTimeMillis();
        // Process CPU time and current-thread CPU time are sampled alongside wall time, all in
        // milliseconds.
        long cpuStart = Process.getElapsedCpuTime();
        long threadStart = SystemClock.currentThreadTimeMillis();
        List<AbExpTrackConfigModel> trackConfigModelList = PddJson.fromJsonList(conf, AbExpTrackConfigModel.class);
        String type = "";
        // The parsed list replaces the old one in a single assignment; a caller already holding
        // the old list keeps it.
        newConfigData = trackConfigModelList;
        Logger.info(TAG, "realParseAbExpTrackNewConfig, type = " + type);
        long costTime = System.currentTimeMillis() - start;
        long cpuCostTime = Process.getElapsedCpuTime() - cpuStart;
        long threadCostTime = SystemClock.currentThreadTimeMillis() - threadStart;
        Map<String, String> stringMap = new HashMap<>();
        SafeUtils.putSafely(stringMap, "type", type);
        Map<String, Long> longMap = new HashMap<>();
        SafeUtils.putSafely(longMap, "costTime", costTime);
        SafeUtils.putSafely(longMap, "cpuCostTime", cpuCostTime);
        SafeUtils.putSafely(longMap, "threadCostTime", threadCostTime);
        // Sends the type tag, always empty here, together with the three durations.
        ReportUtils.immediatelyReportPmm(10465L, stringMap, null, longMap);
    }

    /**
     * A wrapper carries either a single item (type 1) or a list of page keys (type 2), and each
     * constructor sets the matching type. The no-argument constructor is for the parser, which
     * then sets the fields from JSON.
     */
    public static class ABExpItemWrapper {
        public static final int TYPE_AB_EXP_ITEM = 1;
        public static final int TYPE_PAGE_SN_KEYS = 2;
        @SerializedName("c")
        public ABExpItem abExpItem;

        @SerializedName("a")
        public int type;
        @SerializedName("b")
        public List<String> pageSnKeys;

        ABExpItemWrapper() {

        }

        ABExpItemWrapper(ABExpItem abExpItem) {
            this.abExpItem = abExpItem;
            this.type = TYPE_AB_EXP_ITEM;
        }

        ABExpItemWrapper(List<String> pageSnKeys) {
            this.pageSnKeys = pageSnKeys;
            this.type = TYPE_PAGE_SN_KEYS;
        }

        static ABExpItemWrapper createAbExpItem(ABExpItem abExpItem) {
            return new ABExpItemWrapper(abExpItem);
        }

        @Override
        public String toString() {
            // Only the item is printed; type and page keys are left out.
            return "ABExpItemWrapper{" +
                    "abExpItem=" + abExpItem +
                    '}';
        }
    }

    public static class ABExpItem {
        public void setKeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @SerializedName("k")
        public String key;
        @SerializedName("v")
        public String value;
        @SerializedName("t")
        public String tag;
        @SerializedName("d")
        public boolean delete;
        @SerializedName("s")
        public int strategy;
        @SerializedName("vd")
        public String valueDigest;
        @SerializedName("e")
        public int encrypt;
        @SerializedName("a")
        public String versionLimit;
        @SerializedName("di")
        public String dimension;
        @SerializedName("rd")
        public boolean hasRead;
        @SerializedName("rt")
        public boolean hasReport;

        @Override
        public String toString() {
            return "ABExpItem{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    ", tag='" + tag + '\'' +
                    ", delete=" + delete +
                    ", strategy=" + strategy +
                    ", valueDigest='" + valueDigest + '\'' +
                    ", encrypt=" + encrypt +
                    ", versionLimit='" + versionLimit + '\'' +
                    ", dimension='" + dimension + '\'' +
                    ", hasRead=" + hasRead +
                    ", hasReport=" + hasReport +
                    '}';
        }
    }
}
