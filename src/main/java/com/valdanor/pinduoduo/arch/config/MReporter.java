/*
 * Sends config-module errors to EventTracker: every public entry point funnels into
 * reportErrorDetail. That method logs the code, then builds one error report under module 30504
 * with an optional payload, error message and extra message. reportErrorOnce adds a process-wide
 * filter so each code is sent at most once.
 */
package com.valdanor.pinduoduo.arch.config;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.api.ErrorReportBuilder;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MReporter {
    private static final String TAG = "PinRC.MReporter";

    private static final int ERROR_CODE = 30504;
    /**
     * Codes already sent by reportErrorOnce; only that synchronized method reads or writes this
     * set.
     */
    private static final Set<Integer> reportedCodes = new HashSet<>();


    /**
     * A null entity gives a null map, which reportErrorDetail turns into an empty payload; the
     * exception's errMsg becomes the error message.
     */
    public static void reportFrozenUpgrade(FrozenUpgradeException e, UpgradeEntity upgradeEntity) {
        Map<String, String> upgradeEntityMap = upgradeEntity == null ? null : upgradeEntity.toMap();
        MReporter.reportErrorDetail(e.errorCode.code, e.errMsg, null, upgradeEntityMap);
    }

    public static void reportMmkvVersionError(String operation, String mmkvWaitVersion,
                                              String mmkvStrongVersion) {
        Map<String, String> logInfo = new HashMap<String, String>();
        SafeCollections.put(logInfo, "eventType", operation);
        SafeCollections.put(logInfo, "newVersion", mmkvWaitVersion);
        SafeCollections.put(logInfo, "oldVersion", mmkvStrongVersion);
        String msg = operation + " save mmkv version error";
        MReporter.reportError(ErrorCode.MMKVStoreVerErr.code, msg, logInfo);
    }
    /**
     * Synchronized so the contains-then-add pair cannot let two threads report one code twice.
     * Deduplication keys on the code alone, and the code is recorded only after reportError
     * returns.
     */
    public static synchronized void reportErrorOnce(int error, String subErrCode, String errMsg) {
        if (reportedCodes.contains(error)) {
            return;
        } else {
            MReporter.reportError(error, subErrCode, errMsg);
            reportedCodes.add(error);
        }
    }

    public static void report(int error, String errMsg) {
        MReporter.reportErrorDetail(error, errMsg, null, null);
    }

    public static void reportError(int error, String subErrCode, String errMsg) {
        MReporter.reportErrorDetail(error, subErrCode, errMsg,null);
    }

    /**
     * Unlike the three-string overload, errMsg here fills the subErrCode slot, so it becomes the
     * error message, not the extra message.
     */
    public static void reportError(int error, String errMsg, Map<String, String> logInfo) {
        MReporter.reportErrorDetail(error, errMsg, null,logInfo);
    }

    /**
     * Null or empty strings are skipped rather than set, and a null logInfo becomes an empty map,
     * so the payload is never null.
     */
    public static void reportErrorDetail(int error, String subErrCode, String errMsg, Map<String, String> logInfo) {
        Logger2.e(TAG, "ErrorCode: %s; errorMsg %s", error,  subErrCode == null ? "" : subErrCode);
        ErrorReportBuilder baseError = EventTracker.get().module(ERROR_CODE).error(error).context(PddActivityThread.getApplication());
        if (logInfo == null) {
            logInfo = Collections.emptyMap();
        }
        baseError.payload(logInfo);
        if (!TextUtils.isEmpty(subErrCode)) {
            baseError.errorMsg(subErrCode);
        }
        if (!TextUtils.isEmpty(errMsg)) {
            baseError.extraMsg(errMsg);
        }
        baseError.track();
    }

}
