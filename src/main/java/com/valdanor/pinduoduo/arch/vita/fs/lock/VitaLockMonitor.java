/*
 * Sends lock statistics to the Vita reporter: the cost of each lock operation under one id and
 * stalled operations under another. Both kinds are keyed by lock file name and operation type,
 * with biz as an attribute.
 */
package com.valdanor.pinduoduo.arch.vita.fs.lock;

import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeFormatUtils;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.File;
import java.util.HashMap;

public class VitaLockMonitor {

    private static final String logTag = "Vita.VLockMonitor";

    public static void reportLockCost(final File lockFile,
                                       final String operator,
                                       final String biz,
                                       final long costMs) {
        final HashMap<String, String> dimensions = new HashMap<>();
        // Only the file name is used, so lock files with the same name in different directories
        // report the same value.
        SafeCollections.put(dimensions, "lockFile", lockFile.getName());
        SafeCollections.put(dimensions, "lockType", operator);
        final HashMap<String, String> attributes = new HashMap<>();
        SafeCollections.put(attributes, "biz", biz);
        final HashMap<String, Float> ints = new HashMap<>();
        // Cost in ms is sent as a float metric, e.g. 120 becomes 120.0.
        SafeCollections.put(ints, "lockCostMs", (float) costMs);
        VitaContext.getVitaReporter().onReport(91163, dimensions, attributes, ints, null);
        // Logged at info level on every call, whether or not the operation was slow.
        Logger.info(logTag, "trackLock, lockFile: %s, lockType: %s, biz: %s lockCostMs: %s", lockFile.getName(), operator, biz, Long.valueOf(costMs));
    }

    public static void reportLockTimeout(final File lockFile,
                                          final String operator,
                                          final String biz,
                                          final Throwable throwable) {
        final HashMap<String, String> dimensions = new HashMap<>();
        SafeCollections.put(dimensions, "lockFile", lockFile.getName());
        SafeCollections.put(dimensions, "lockType", operator);
        final HashMap<String, String> attributes = new HashMap<>();
        // The throwable is made when the operation starts, so this stack shows the caller that
        // waited, not where the lock is held.
        SafeCollections.put(attributes, "throwable", Log.getStackTraceString(throwable));
        SafeCollections.put(attributes, "biz", biz);
        VitaContext.getVitaReporter().onReport(91164, dimensions, attributes, null, null);
        Logger.error(logTag, SafeFormatUtils.safeFormat("trackLockTimeout, lockFile: %s, lockType: %s, biz: %s", lockFile.getName(), operator, biz), throwable);
    }
}
