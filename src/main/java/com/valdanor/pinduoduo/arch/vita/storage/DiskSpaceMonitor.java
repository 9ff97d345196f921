/*
 * Measures the disk usage of locally stored components and sends it as metrics through the Vita
 * reporter. checkAndReport is the entry point: in the main process, once more than a day has
 * passed since the timestamp kept in MMKV, it schedules a background task. That task runs
 * reportCompDirSpaceData, then reportMcmGroupSize, and only then stores the new timestamp.
 * reportCompDirSpaceData sends prefix-match items and sums driven by a remote configuration, a
 * total record filled through DiskSizeStats, one record per directory, and a subtotal.
 * reportMcmGroupSize sends one record per component and one per group, and the private helpers
 * only build tag and field maps for onReport, dividing sizes by 1024.
 */
package com.valdanor.pinduoduo.arch.vita.storage;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 监控磁盘大小
 * <p>
 * 1. 主进程一天执行一次
 * 2. 上报磁盘指标
 * prefixMatchSum/prefixMatchItem: 命名前缀匹配的组件总大小/各个组件大小
 * 3. mcm组件大小
 */
public class DiskSpaceMonitor {
    private static final String TAG = "Vita.DiskSpaceMonitor";
    /**
     * MMKV key holding the wall-clock millis of the last finished report; when absent it reads as
     * 0, so a first check passes.
     */
    private static final String LAST_REPORT_TIME_KEY = "disk_space_monitor_last_report_time";

    public void checkAndReport() {
        // Only the main process reports, so the metrics are not sent once per running process.
        if (!ProcessUtils2.isMainProcess()) {
            return;
        }

        boolean shouldCheck = false;
        long lastReportTime = VitaContext.getVitaFileManager().getMmkv().getLong(LAST_REPORT_TIME_KEY, 0L);
        // 86400000 ms is 24 hours; the timestamp is written only at the end of the delayed task,
        // so a run that fails before that write is attempted again on a later call.
        if (System.currentTimeMillis() - lastReportTime > 86400000L) {
            shouldCheck = true;
        }
        if (!shouldCheck) {
            return;
        }
        // Runs 10 seconds later on the BS pool; the two reports run in this order and the
        // timestamp is committed last.
        ThreadPool.getInstance().delayTask(ThreadBiz.BS, "DiskSpaceMonitor#reportDiskSpace",
                () -> {
                    reportCompDirSpaceData();
                    reportMcmGroupSize();
                    VitaContext.getVitaFileManager().getMmkv()
                            .putLong(LAST_REPORT_TIME_KEY, System.currentTimeMillis()).commit();

                }, 10000L);
    }

    public void reportCompDirSpaceData() {
        Logger2.i(TAG, "reportCompDirSpaceData");
        List<LocalComponentInfo> allLocalComps;
        VitaManager.IVitaReporter vitaReporter = VitaContext.getVitaReporter();
        // 获取所有组件信息
        allLocalComps = VitaContext.getVitaManager().getAllLocalCompInfo();
        // 获取前缀匹配
        JsonParser jsonParser = new JsonParser();
        // The configuration is read as a JSON object with a prefixComps array of strings, e.g.
        // {"prefixComps":["a"]}; an empty value skips all prefix reports.
        String prefixJson = VitaContext.getConfigCenter().getConfiguration("component.prefix_match",
                "");

        if (!TextUtils.isEmpty(prefixJson)) {
            try {
                JsonObject jsonObject = jsonParser.parse(prefixJson).getAsJsonObject();
                if (!jsonObject.isJsonNull() && jsonObject.get("prefixComps") != null && jsonObject.get("prefixComps").isJsonArray()) {
                    JsonArray prefixJsonArray = jsonObject.get("prefixComps").getAsJsonArray();
                    for (JsonElement prefixJsonElement : prefixJsonArray) {
                        String prefix = prefixJsonElement.getAsString();
                        long totalSize = 0;
                        boolean isUsedFileSeparatePatch = false;
                        Set<String> uniqueNameSet = new HashSet<>();
                        if (allLocalComps != null) {
                            for (LocalComponentInfo info : allLocalComps) {
                                // Example: for prefix "a" with components "a.x" of size 2048 and
                                // "a.y" of size 1024, each gets a prefixMatchItem record (2.0 and
                                // 1.0 after dividing by 1024), totalSize becomes 3072 and the set
                                // holds both names.
                                if (info.uniqueName.startsWith(prefix)) {
                                    isUsedFileSeparatePatch = isUsedFileSeparatePatch || info.isUsedFileSeparatePatch;
                                    // Negative sizes from getCompFileSize are clamped to 0 so they
                                    // cannot lower the sum.
                                    long size = Math.max(0, VitaContext.getVitaFileManager().getCompFileSize(info.uniqueName,
                                            VitaContext.getVitaFileManager().resolveCompPath(info.uniqueName)));
                                    reportSubComponent(vitaReporter, info.uniqueName, info.version,
                                            "prefixMatchItem", size, 1L, info.isUsedFileSeparatePatch);
                                    uniqueNameSet.add(info.uniqueName);
                                    totalSize += size;
                                }
                            }
                        }
                        // When no component is named exactly as the prefix, a zero-size item at
                        // version 0.0.0 is sent for it and the prefix still counts; in the example
                        // the sum record gets amount 3 and size 3.0.
                        if (!uniqueNameSet.contains(prefix)) {
                            // 报告主体组件前缀匹配大小为0
                            reportSubComponent(vitaReporter, prefix, "0.0.0", "prefixMatchItem", 0L, 1L, isUsedFileSeparatePatch);
                            uniqueNameSet.add(prefix);
                        }
                        // 报告前缀匹配总大小
                        reportSubComponent(vitaReporter, prefix, "0.0.0", "prefixMatchSum", totalSize, uniqueNameSet.size(), isUsedFileSeparatePatch);
                    }
                }
            } catch (Exception e) {
                // A parse or type error (a root that is not an object, an element that is not a
                // string) stops the remaining prefixes, but the directory reports below still run.
                Logger2.e(TAG, "json parse error", e);
            }
        }
        // A null list ends the method here, after the prefix reports, so no total, directory or
        // subtotal record is sent.
        if (allLocalComps == null) {
            Logger2.i(TAG, "local components is empty");
            return;
        }

        DiskSizeStats diskSizeStats = new DiskSizeStats();
        // diskSizeStats is passed in and its counters are read afterwards, by the size check below
        // and by reportTotal.
        HashMap<String, Float> compDirSizeMap = VitaContext.getVitaFileManager().computeStorageUsage(diskSizeStats); // comp目录下的文件大小
        // When totalSize divided by 1024 exceeds 10485760 the measurement is treated as wrong and
        // nothing further is sent, including the subtotal.
        if ((float) diskSizeStats.totalSize / 1024 > 10485760F) {
            Logger2.w(TAG, "disk storage size may be error, don't report");
            return;
        }
        // 组件总磁盘使用率
        reportTotal(vitaReporter, diskSizeStats, SafeCollections.size(allLocalComps));

        // 统计comp目录下的大小
        for (Map.Entry<String, Float> entry : compDirSizeMap.entrySet()) {
            // Directory sizes are sent exactly as the map gives them, without dividing by 1024
            // again; entries with an empty name are skipped.
            String dirName = entry.getKey();
            Float size = entry.getValue();
            if (TextUtils.isEmpty(dirName)) {
                Logger2.w(TAG, "dir is empty");
                continue;
            }
            Map<String, String> stringTags = new HashMap<>();
            Map<String, Float> floatFields = new HashMap<>();
            Map<String, Long> longFields = new HashMap<>();
            SafeCollections.put(stringTags, "type", "comp_disk_size_v2");
            SafeCollections.put(stringTags, "dirName", dirName);
            SafeCollections.put(floatFields, "size", size);
            vitaReporter.onReport("component_disk_size", stringTags, null, floatFields, longFields);

        }
        Logger2.i(TAG, "report sub component info");
        // 统计动态加载组件信息
        long allCount = 0;
        long allSize = 0;
        Iterator<LocalComponentInfo> iterator = SafeCollections.iterator(allLocalComps);
        while (iterator.hasNext()) {
            LocalComponentInfo compInfo = iterator.next();
            if (compInfo == null) {
                continue;
            }
            // Only components with upgradeType 0 enter the subtotal, and of those only the ones
            // with a positive file size are counted.
            if (compInfo.upgradeType != 0) {
                continue;
            }
            long compFileSize = VitaContext.getVitaFileManager().getCompFileSize(compInfo.uniqueName,
                    VitaContext.getVitaFileManager().resolveCompPath(compInfo.uniqueName));
            if (compFileSize > 0) {
                allCount++;
                allSize += compFileSize;
            }
        }
        // With no counted component no subtotal record is sent.
        if (allCount == 0) {
            Logger2.i(TAG, "manual comp(by property) size is 0");
            return;
        }

        Map<String, String> stringTags = new HashMap<>();
        Map<String, Long> longFields = new HashMap<>();
        Map<String, Float> floatFields = new HashMap<>();
        SafeCollections.put(stringTags, "type", "comp_disk_size_v2");
        SafeCollections.put(stringTags, "dirName", "subTotal");
        SafeCollections.put(longFields, "amount", allCount);
        SafeCollections.put(floatFields, "size", (float) allSize / 1024);
        Logger2.i(TAG, "sub component info: count=%d size=%d", allCount, allSize);
        vitaReporter.onReport("component_disk_size", stringTags, null, floatFields, longFields);
    }

    /**
     * Runs as its own call from checkAndReport, so it still reports when reportCompDirSpaceData
     * returned early.
     */
    private void reportMcmGroupSize() {
        Logger2.i(TAG, "reportMcmGroupSize");
        VitaManager.IVitaReporter vitaReporter = VitaContext.getVitaReporter();

        List<LocalComponentInfo> allLocalComponents = VitaContext.getVitaManager().getAllLocalCompInfo();
        if (allLocalComponents == null) {
            return;
        }

        Map<String, Pair<Long/*size*/, Long/*componentCount*/>> groupSizeMap = new HashMap<>();
        Iterator<LocalComponentInfo> iterator = SafeCollections.iterator(allLocalComponents);
        while (iterator.hasNext()) {
            LocalComponentInfo compInfo = iterator.next();
            long compFileSize = Math.max(0, VitaContext.getVitaFileManager().getCompFileSize(compInfo.uniqueName,
                    VitaContext.getVitaFileManager().resolveCompPath(compInfo.uniqueName)));
            // Accumulates (size, count) per group by replacing the immutable Pair; e.g. two
            // components of group g with sizes 100 and 300 leave (400, 2). A null group name is a
            // valid HashMap key and is sent as unknown later.
            if (groupSizeMap.containsKey(compInfo.mcmGroupEnName)) {
                SafeCollections.put(groupSizeMap, compInfo.mcmGroupEnName,
                        new Pair<>(NullUnboxGuard.unboxLong(SafeCollections.get(groupSizeMap, compInfo.mcmGroupEnName).first) + compFileSize,
                                NullUnboxGuard.unboxLong(SafeCollections.get(groupSizeMap, compInfo.mcmGroupEnName).second) + 1));
            } else {
                SafeCollections.put(groupSizeMap, compInfo.mcmGroupEnName, new Pair<>(compFileSize, 1L));
            }
            // Each component also gets its own compid_size record with its clamped size.
            reportCompSize(vitaReporter, compInfo.uniqueName, compInfo.mcmGroupEnName, compFileSize);
        }
        reportMcmGroups(vitaReporter, groupSizeMap);
    }

    /**
     * Builds one component_disk_size record; type prefixMatchSum carries the count as amount,
     * every other type carries the version string instead, and size is divided by 1024.
     */
    private void reportSubComponent(VitaManager.IVitaReporter vitaReporter, String uniqueName, String version,
                                    String type, long size, long count, boolean isUsedFileSeparatePatch) {
        Map<String, String> stringTags = new HashMap<>();
        Map<String, String> stringFields = new HashMap<>();
        Map<String, Float> floatFields = new HashMap<>();
        Map<String, Long> longFields = new HashMap<>();
        SafeCollections.put(stringTags, "type", type);
        SafeCollections.put(stringTags, "componentName", CompIdUtils.getCompId(uniqueName));
        SafeCollections.put(stringTags, "isUsedFileSeparatePatch",
                String.valueOf(isUsedFileSeparatePatch));
        if (TextUtils.equals(type, "prefixMatchSum")) {
            SafeCollections.put(longFields, "amount", count);
        } else {
            SafeCollections.put(stringFields, "version", version);
        }
        SafeCollections.put(floatFields, "size", (float) size / 1024);
        Logger2.i(TAG, "sub component info: count=%d size=%d", count, size);
        vitaReporter.onReport("component_disk_size", stringTags, stringFields,
                floatFields, longFields);
    }

    /**
     * Sends the total record with the three DiskSizeStats counters divided by 1024 and rounded to
     * two decimals, and the number of local components as amount.
     */
    private void reportTotal(VitaManager.IVitaReporter vitaReporter,
                             DiskSizeStats diskSizeStats, long size) {
        Map<String, String> tags = new HashMap<>();
        Map<String, Float> floatFields = new HashMap<>();
        Map<String, Long> longFields = new HashMap<>();
        SafeCollections.put(tags, "type", "comp_disk_size_v2");
        SafeCollections.put(tags, "dirName", "total");
        SafeCollections.put(floatFields, "incDirSize", roundToTwoDecimals((float) diskSizeStats.incDirSize / 1024));
        SafeCollections.put(floatFields, "emptyDirSize", roundToTwoDecimals((float) diskSizeStats.emptyDirSize / 1024));
        SafeCollections.put(floatFields, "size", roundToTwoDecimals((float) diskSizeStats.totalSize / 1024));
        SafeCollections.put(longFields, "amount", size);
        vitaReporter.onReport("component_disk_size", tags, null, floatFields, longFields);
        Logger2.i(TAG, "all component info: count=%d, size=%d, incDirSize=%d, emptyDieSize=%d", size,
                diskSizeStats.totalSize, diskSizeStats.incDirSize, diskSizeStats.emptyDirSize);
    }

    private void reportCompSize(VitaManager.IVitaReporter vitaReporter, String uniqueName, String mcmGroup, long fileSize) {
        Map<String, String> stringTags = new HashMap<>();
        Map<String, Float> floatFields = new HashMap<>();
        SafeCollections.put(stringTags, "compId", CompIdUtils.getCompId(uniqueName));
        SafeCollections.put(stringTags, "mcmGroup", mcmGroup);
        SafeCollections.put(floatFields, "diskSize", (float) fileSize / 1024);
        vitaReporter.onReport("compid_size", stringTags, null, floatFields, null);
    }

    private void reportMcmGroups(VitaManager.IVitaReporter vitaReporter, Map<String, Pair<Long, Long>> groupSizeMap) {
        // An empty map sends nothing; otherwise each group sends its summed size divided by 1024
        // and its component count.
        if (groupSizeMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Pair<Long, Long>> entry : groupSizeMap.entrySet()) {
            Map<String, String> stringTags = new HashMap<>();
            Map<String, Float> floatFields = new HashMap<>();
            Map<String, Long> longFields = new HashMap<>();
            SafeCollections.put(stringTags, "mcmGroup", TextUtils.isEmpty(entry.getKey()) ? "unknown" :
                    entry.getKey());
            SafeCollections.put(floatFields, "diskSize", (float) (NullUnboxGuard.unboxLong(entry.getValue().first)) / 1024);
            SafeCollections.put(longFields, "compCount", entry.getValue().second);
            vitaReporter.onReport("mcm_group_size", stringTags, null, floatFields, longFields);
        }
    }

    /**
     * 使用BigDecimal保留两位小数
     */
    public static float roundToTwoDecimals(float value) {
        // new BigDecimal(float) takes the exact binary value of the float, then HALF_UP keeps two
        // places before the result is turned back into a float; e.g. 0.125 becomes 0.13.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP); // 四舍五入
        return bd.floatValue();
    }

    /**
     * Counters passed to computeStorageUsage; totalSize drives the size check and the total
     * record, while incDirSize and emptyDirSize appear only in the total record.
     */
    public static class DiskSizeStats {
        public long totalSize = 0L;
        public long incDirSize = 0L;
        public long emptyDirSize = 0L;
    }
}
