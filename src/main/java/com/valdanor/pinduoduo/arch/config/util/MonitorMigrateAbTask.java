/*
 * Runs only in the main process and only while the ab switch open_monitor_migrate_ab_task_7430 is
 * on. Takes keys from the mango_ab store and compares each key's two isFlowControl results with
 * the value stored for it in mango_ab_exp. Every mismatch is sent as one event under BIZ_ID, and a
 * final event carries the totals.
 */
package com.valdanor.pinduoduo.arch.config.util;

import android.text.TextUtils;

import com.valdanor.core.abtest.AbTestManager;
import com.valdanor.core.log.Logger2;
import com.valdanor.core.report.EventTracker;
import com.valdanor.core.report.params.CustomReportParams;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.internal.util.Maps;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;

import java.util.Map;

public class MonitorMigrateAbTask {

    private final static String TAG = "PinRC.MonitorMigrateAbTask";

    private final static long BIZ_ID = 91328L;

    /**
     * Marks a missing or unreadable ab value; it never equals the "true" or "false" strings built
     * from isFlowControl.
     */
    private final static String DEFAULT_VAL = "defVal";

    public static void reportMigrateAbDiffs() {
        if (!ProcessUtils.isMainProcess()) {
            return;
        }
        boolean openSwitch = AbTestManager.getBoolean("open_monitor_migrate_ab_task_7430", false);
        if (!openSwitch) {
            return;
        }
        Logger2.info(TAG, "start report migrate volantis ab");
        MyMMKV mmkv = RemoteConfig.getRcProvider().createKv("mango_ab", true).get();
        String[] allKeys = mmkv.getAllKeys();
        // With no keys there is nothing to compare, and no totals event is sent either.
        if (allKeys == null || allKeys.length <= 0) {
            return;
        }
        Logger2.info(TAG, "allKeys size is %s", allKeys.length);
        MyMMKV abtestMMKV = RemoteConfig.getRcProvider().createKv("mango_ab_exp", true).get();
        long migrateNum = 0;
        long notEqualNum = 0;
        for (String key : allKeys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Counts every non-empty key, matched or not; it is reported as migrate_num beside
            // not_equal.
            migrateNum += 1;
            String abtestValue = readAbTestValue(abtestMMKV, key, DEFAULT_VAL);

            String remoteConfigValue = String.valueOf(RemoteConfig.instance().isFlowControl(key, false));
            String brandNewValue = String.valueOf(RemoteConfig.instance().isFlowControl(key, true));
            // Skipped when all three agree, or when the flow-control results differ and no ab
            // value is stored. E.g. true/true/"false" is reported, true/false/defVal is skipped,
            // and true/false/"true" is reported.
            if ((TextUtils.equals(remoteConfigValue, brandNewValue) && TextUtils.equals(remoteConfigValue, abtestValue)) ||
                    (!TextUtils.equals(remoteConfigValue, brandNewValue) && SafeCollections.equal(DEFAULT_VAL, abtestValue))) {
                continue;
            }
            notEqualNum += 1;
            Logger2.error(TAG, "not equal, key: %s, volantis_value: %s, abtest_value: %s", key, remoteConfigValue, abtestValue);
            Map<String, String> tag = Maps.create("type", "keyValue")
                    .put("key", key)
                    .put("volantis_value", remoteConfigValue)
                    .put("abtest_value", abtestValue)
                    .put("is_equal", "false").map();
            reportMigrateEvent(tag, null);
        }
        // Sent once after the loop, with the two counts as long fields.
        Map<String, String> tag = Maps.create("type", "migrateNum").map();
        Map<String, Long> longFields = Maps.create("migrate_num", migrateNum)
                .put("not_equal", notEqualNum).map();
        Logger2.info(TAG, "migrate to abtest num is %s", migrateNum);
        reportMigrateEvent(tag, longFields);
    }

    private static String readAbTestValue(MyMMKV mmkv, String key, String defValue) {
        // Returns defValue when the read is not marked as stored, the string is empty, or the JSON
        // yields no item; otherwise it returns the item's value field.
        MMKVDataWithCode va = mmkv.decodeStringWithCode(key, defValue);
        if (va.isPutDataState() == false) {
            return defValue;
        }
        String value = (String) va.getResponseData();
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        ABExpPairs.ABExpItemWrapper itemWrapper = GsonUtil.fromJson(value, ABExpPairs.ABExpItemWrapper.class);
        if (itemWrapper == null || itemWrapper.abExpItem == null) {
            return defValue;
        }
        return itemWrapper.abExpItem.value;
    }

    private static void reportMigrateEvent(Map<String, String> tag, Map<String, Long> longFields) {
        // Per-key mismatch events pass null longFields; only the totals event passes counts.
        CustomReportParams customReportParams = new CustomReportParams.Builder()
                .setId(BIZ_ID)
                .setTags(tag)
                .setLongFields(longFields)
                .build();
        EventTracker.getInstance().report(customReportParams);
    }

}
