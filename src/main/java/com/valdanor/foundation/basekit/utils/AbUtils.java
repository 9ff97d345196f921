/*
 * Holds process-wide A/B switches. Each getter asks AbTestManager for its key once, with true as
 * the second argument, logs the answer and stores it in a static Boolean. A null field means the
 * switch has not been read yet. After the first read the cached value is returned without asking
 * the manager again. No shown code resets these fields, so a value changed in the manager reaches
 * these getters only in a new process.
 */
package com.valdanor.foundation.basekit.utils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.NullUnboxGuard;

public class AbUtils {
    /**
     * Each field is null until its getter first runs and afterwards holds Boolean.TRUE or
     * Boolean.FALSE; the field names do not always match the getter names.
     */
    private static Boolean polishPushInit;
    private static Boolean recordSaveInner;
    private static Boolean fixMallNestLoadMore;
    private static Boolean realCallFixNpe;
    private static Boolean initNovaAdapter;
    private static Boolean personalNavGoodsOpen;
    private static Boolean personalRecGoodsOpen;
    private static Boolean printCallLog;

    public static boolean isRealCallFixNpeEnabled() {
        if (realCallFixNpe == null) {
            String abTestKey = "ab_realcall_fix_npe_15202";
            // The ternary maps the primitive result onto the shared Boolean constants, so the
            // field is non-null from here on and the null check above is skipped on every later
            // call.
            realCallFixNpe = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            // Logged only on the first read, so the log shows the value once per process rather
            // than once per call.
            Logger2.info("AbUtils", "abRealCallFixNpe:" + NullUnboxGuard.unboxBoolean(realCallFixNpe));
        }
        // By this point the field has been filled, either now or on an earlier call, so the
        // unboxed value is the cached answer, e.g. false if the first read returned false.
        return NullUnboxGuard.unboxBoolean(realCallFixNpe);
    }

    /**
     * Same read-once, cache-and-log sequence as isRealCallFixNpeEnabled.
     */
    public static boolean isPolishPushInitEnabled() {
        if (polishPushInit == null) {
            String abTestKey = "ab_polish_push_init_15000";
            polishPushInit = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "abPolishPushInit:" + NullUnboxGuard.unboxBoolean(polishPushInit));
        }
        return NullUnboxGuard.unboxBoolean(polishPushInit);
    }

    public static boolean isNovaAdapterInitEnabled() {
        if (initNovaAdapter == null) {
            String abTestKey = "ab_init_nova_adapter_13602";
            initNovaAdapter = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "abInitNovaAdapter:" + NullUnboxGuard.unboxBoolean(initNovaAdapter));
        }
        return NullUnboxGuard.unboxBoolean(initNovaAdapter);
    }

    public static boolean isRecordSaveInnerEnabled() {
        if (recordSaveInner == null) {
            String abTestKey = "ab_record_save_inner_14601";
            recordSaveInner = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "abRecordSaveInner:" + NullUnboxGuard.unboxBoolean(recordSaveInner));
        }
        return NullUnboxGuard.unboxBoolean(recordSaveInner);
    }

    public static boolean isFixMallNestLoadMoreEnabled() {
        if (fixMallNestLoadMore == null) {
            String abTestKey = "ab_fix_mall_nest_loadmore_14400";
            fixMallNestLoadMore = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            // This log line carries a --preload-- prefix that the other getters do not use, so
            // search for that prefix when looking for this switch.
            Logger2.info("AbUtils", "--preload--, abFixMallNestLoadMore:" + NullUnboxGuard.unboxBoolean(fixMallNestLoadMore));
        }
        return NullUnboxGuard.unboxBoolean(fixMallNestLoadMore);
    }

    /**
     * Backed by the field personalNavGoodsOpen; the getter, field and key names differ, so trace
     * it by the field.
     */
    public static boolean isNavGoodsOpen() {
        if (personalNavGoodsOpen == null) {
            String abTestKey = "ab_is_nav_goods_open_14400";
            personalNavGoodsOpen = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "ab_personal_nav_goods_open: " + NullUnboxGuard.unboxBoolean(personalNavGoodsOpen));
        }
        return NullUnboxGuard.unboxBoolean(personalNavGoodsOpen);
    }

    public static boolean isPrintCallLogEnabled() {
        if (printCallLog == null) {
            String abTestKey = "ab_print_call_log_14600";
            printCallLog = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "abPrintCallLog: " + NullUnboxGuard.unboxBoolean(printCallLog));
        }
        return NullUnboxGuard.unboxBoolean(printCallLog);
    }

    /**
     * Backed by personalRecGoodsOpen, following the same pattern as isNavGoodsOpen with its own
     * key.
     */
    public static boolean isRecGoodsOpen() {
        if (personalRecGoodsOpen == null) {
            String abTestKey = "ab_is_rec_goods_open_14400";
            personalRecGoodsOpen = AbTestManager.getBoolean(abTestKey, true) ? Boolean.TRUE : Boolean.FALSE;
            Logger2.info("AbUtils", "ab_personal_rec_goods_open: " + NullUnboxGuard.unboxBoolean(personalRecGoodsOpen));
        }
        return NullUnboxGuard.unboxBoolean(personalRecGoodsOpen);
    }
}
