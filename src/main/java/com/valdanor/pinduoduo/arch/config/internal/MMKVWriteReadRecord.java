/*
 * Counts read and write outcomes for three fixed storage modules and reports them to a metrics
 * group through ReportUtils, along with one-off load and save failures. Each instance tags its
 * reports with its module id. Write counters accumulate until reportWrite is called and are then
 * reset. Read counters report and reset themselves once their total passes a threshold outside
 * startup. Every public method other than the instance getters first checks a control-center
 * reporting switch and returns when it is off; the load, local-data and save reports use the write
 * switch.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.Defensor;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MMKVWriteReadRecord {
    private static final String TAG = "PinRC.MMKVWriteReadRecord";
    public static final int STATUS_SUCCESS = 0;
    /**
     * The read threshold is read once at class load, before the three instances below are built.
     */
    private static final int reportFrequency = GrayUtils.getReportFrequency();
    private static final MMKVWriteReadRecord abInstance = new MMKVWriteReadRecord("mango_ab");
    private static final MMKVWriteReadRecord configInstance = new MMKVWriteReadRecord("mango-config-kv");
    private static final MMKVWriteReadRecord expInstance = new MMKVWriteReadRecord("mango_ab_exp");
    private final String moduleId;
    private final AtomicInteger readSuccessCount = new AtomicInteger(0);
    private final AtomicInteger writeSuccessCount = new AtomicInteger(0);
    private final AtomicInteger readErrorCount = new AtomicInteger(0);
    private final AtomicInteger writeErrorCount = new AtomicInteger(0);
    private final AtomicInteger readErrorWhenLoadCount = new AtomicInteger(0);
    private final AtomicInteger writeRetryErrorCount = new AtomicInteger(0);
    private final AtomicInteger readErrorLoadedFailedCount = new AtomicInteger(0);
    /**
     * Separate monitors keep read and write bookkeeping from blocking each other. The atomics are
     * changed only under these monitors, so a report and its reset see one consistent set.
     */
    private final Object readLockObject = new Object();
    private final Object writeLockObject = new Object();

    private MMKVWriteReadRecord(String moduleId) {
        this.moduleId = moduleId;
    }

    public static MMKVWriteReadRecord getAbInstance() {
        return abInstance;
    }

    public static MMKVWriteReadRecord getConfigInstance() {
        return configInstance;
    }

    public static MMKVWriteReadRecord getExpInstance() {
        return expInstance;
    }

    /**
     * A successful put adds one success. A failure adds one error and, when isRetryError is true,
     * also one retry error, so a failed retry counts in both. Null data is logged and ignored.
     */
    public void updateWriteRecord(MMKVDataWithCode dataWithCode, boolean isRetryError) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }
        if (null == dataWithCode) {
            Logger.w(TAG, "[updateWriteRecord] dataWithCode is null");
            return;
        }
        synchronized (writeLockObject){
            if (dataWithCode.isPutDataState()) {
                writeSuccessCount.getAndIncrement();
            } else {
                writeErrorCount.getAndIncrement();
                if(!isRetryError){
                    return;
                }
                writeRetryErrorCount.getAndIncrement();
            }
        }
    }

    /**
     * The threshold check runs before this call is counted. With a frequency of 100, the call that
     * finds 101 reads already counted reports those 101, resets, then counts itself as the first
     * of the next batch. During startup no read report is sent, however large the counts grow.
     */
    public void updateReadRecord(boolean success, boolean isReadErrorWhenLoad, boolean isReadErrorLoadedFail) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVRead()) {
            return;
        }
        synchronized (readLockObject) {
            if (!RemoteConfig.isStartup() && (readSuccessCount.get() + readErrorCount.get() > reportFrequency)) {
                reportRead(readSuccessCount.get(), readErrorCount.get(), readErrorWhenLoadCount.get(), readErrorLoadedFailedCount.get());
                resetReadCounts();
            }
            // Each later counter is reached only if the flag before it allows. The load counter
            // needs a failed read with isReadErrorWhenLoad true. The last counter is incremented
            // only when isReadErrorLoadedFail is false.
            if (success) {
                readSuccessCount.getAndIncrement();
            } else {
                readErrorCount.getAndIncrement();
                if(!isReadErrorWhenLoad){
                    return;
                }
                readErrorWhenLoadCount.getAndIncrement();
                if(isReadErrorLoadedFail){
                    return;
                }
                readErrorLoadedFailedCount.getAndIncrement();
            }
        }
    }

    private void resetWriteCounts() {
        writeSuccessCount.set(0);
        writeErrorCount.set(0);
        writeRetryErrorCount.set(0);
    }

    private void resetReadCounts() {
        readSuccessCount.set(0);
        readErrorCount.set(0);
        readErrorWhenLoadCount.set(0);
        readErrorLoadedFailedCount.set(0);
    }

    /**
     * 上报write 统计
     */
    public void reportWrite() {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }
        synchronized (writeLockObject){
            // The sum only decides whether anything is reported: with all three at zero, nothing
            // is sent and nothing is reset. Retry errors are also in writeErrorCount, so it is not
            // a count of distinct writes.
            long count = writeErrorCount.get() + writeSuccessCount.get() + writeRetryErrorCount.get();
            if(count == 0) {
                Logger.w(TAG, "[reportWrite] count is 0, moduleId: %s, return", moduleId);
                return;
            }
            Map<String, String> tagMap = new HashMap<>();
            Defensor.put(tagMap, "module_id", moduleId);
            Defensor.put(tagMap, "type", "write");
            Map<String, Long> longMap = new HashMap<>();
            Defensor.put(longMap, "write_error_num", writeErrorCount.longValue());
            Defensor.put(longMap, "write_success_num", writeSuccessCount.longValue());
            Defensor.put(longMap, "write_retry_error_num", writeRetryErrorCount.longValue());
            Logger.i(TAG, "[reportWrite] tagMap: " + tagMap + " longMap: " + longMap);
            ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, null, longMap);
            // The reset happens under the same monitor as the report, so a concurrent
            // updateWriteRecord lands either in this report or the next.
            resetWriteCounts();
        }
    }


    /**
     * Sends one report per non-empty code and skips null or empty entries; the counters are not
     * touched.
     */
    public void reportWriteErrorCodes(Set<String> errorCodeSet) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }
        if(errorCodeSet == null || errorCodeSet.isEmpty()) {
            Logger.w(TAG, "[reportWriteErrorCode] errorCodes is null");
            return;
        }
        for (String errorCode: errorCodeSet) {
            if(TextUtils.isEmpty(errorCode)) continue;
            Map<String, String> tagMap = new HashMap<>();
            Defensor.put(tagMap, "module_id", moduleId);
            Defensor.put(tagMap, "type", "writeErrorCode");
            Defensor.put(tagMap, "error_code", errorCode);
            ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, null, null);
            Logger.i(TAG, "[reportWriteErrorCode] tagMap: " + tagMap);
        }

    }

    /**
     * Values are passed in because updateReadRecord reads them under the read monitor just before
     * resetting.
     */
    private void reportRead(long totalReadSuccessCount, long totalReadErrorCount, long errorWhenLoadCount, long errorWhenLoadIsLoadedFail) {
        Map<String, String> tagMap = new HashMap<>();
        Defensor.put(tagMap, "module_id", moduleId);
        Defensor.put(tagMap, "type", "read");
        Map<String, Long> longMap = new HashMap<>();
        Defensor.put(longMap, "read_error_num", totalReadErrorCount);
        Defensor.put(longMap, "read_success_num", totalReadSuccessCount);
        Defensor.put(longMap, "read_error_num_when_load", errorWhenLoadCount);
        Defensor.put(longMap, "read_error_num_loaded_failed", errorWhenLoadIsLoadedFail);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, null, longMap);
    }

    /**
     * Both costs are durations from the caller's start marks: wall time via currentTimeMillis and
     * thread CPU time via currentThreadTimeMillis. A beginTime of 1000 and a current time of 1250
     * give costTime 250. beginThreadTime must come from the same thread for threadCostTime to
     * hold.
     */
    public void reportLoadData(boolean needReLoad, String loadFailMsg, boolean isReadError, boolean isFileEmpty, long beginTime, long beginThreadTime) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }
        Map<String, String> tagMap = new HashMap<>();
        Defensor.put(tagMap, "module_id", moduleId);
        Defensor.put(tagMap, "type", "loadData");
        Defensor.put(tagMap, "load_local_data_status", String.valueOf(needReLoad));
        Defensor.put(tagMap, "load_local_is_read_error", String.valueOf(isReadError));
        Defensor.put(tagMap, "load_local_is_file_empty", String.valueOf(isFileEmpty));

        Map<String, String> stringMap = Maps.create("load_local_data_fail_msg", loadFailMsg).map();

        Map<String, Long> longMap = Maps.create("costTime", System.currentTimeMillis() - beginTime)
                .put("threadCostTime", SystemClock.currentThreadTimeMillis() - beginThreadTime).map();

        Logger.i(TAG, "[reportLoadData] tagMap: " + tagMap + " stringMap: " + stringMap + " longMap: " + longMap);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, stringMap, longMap);
    }

    /**
     * Gated by the write switch. The error text goes in the string map, not the tag map.
     */
    public void reportGetLocalDataError(String error) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }

        Map<String, String> tagMap = new HashMap<>();
        Defensor.put(tagMap, "module_id", moduleId);
        Defensor.put(tagMap, "type", "getLocalDataError");
        Map<String, String> stringMap = Maps.create("load_local_data_fail_msg", error).map();
        Logger.i(TAG, "[reportGetLocalDataError] tagMap: " + tagMap + " stringMap: " + stringMap);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, stringMap, null);
    }

    /**
     * Gated by the write switch like the other one-off reports. The failure text is sent under its
     * own string key.
     */
    public void reportSaveFileFailed(String error) {
        if (!RemoteConfig.getRcProvider().getControlCenter().openReportMMKVWrite()) {
            return;
        }
        Map<String, String> tagMap = new HashMap<>();
        Defensor.put(tagMap, "module_id", moduleId);
        Defensor.put(tagMap, "type", "saveFileFailed");
        Map<String, String> stringMap = Maps.create("save_file_failed", error).map();
        Logger.i(TAG, "[reportSaveFileFailed] tagMap: " + tagMap + " stringMap: " + stringMap);
        ReportUtils.immediatelyReportPmm(CommonConstants.MMKV_READ_WRITE_REPORT_GROUP_ID, tagMap, stringMap, null);
    }
}
