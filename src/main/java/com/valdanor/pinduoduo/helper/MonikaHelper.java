/*
 * Reads remote experiment values and records that a value was used. Each getExpValue overload
 * passes a lambda that performs the lookup to push.a.a.b_2.a and returns the resulting Supplier.
 * When RemoteConfig has no value, the default is returned and nothing is tracked. A found value is
 * tracked either on a ThreadBiz.CS task or inline, depending on improvePerf. Tracking goes either
 * to the apollo component or to an "ab_trigger" stat event; the event can be suppressed through
 * configMap and timestampMap when the same key and value were tracked before and a time check
 * passes.
 */
package com.valdanor.pinduoduo.helper;

import com.valdanor.pinduoduo.aop_defensor.g;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.b.e;
import com.valdanor.pinduoduo.basekit.util.u;
import com.valdanor.pinduoduo.basekit.util.v;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.p;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class MonikaHelper {

    private static final String TAG = "Pdd.PushBase..MonikaHelper";

    /**
     * Per experiment key, configMap keeps the last tracked value and timestampMap the time it was
     * recorded. Both are static concurrent maps because tracking can run on the CS pool or on the
     * caller's thread.
     */
    private static final ConcurrentHashMap<String, String> configMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> timestampMap = new ConcurrentHashMap<>();

    /**
     * The switch is read and logged inside the lambda, whenever b_2.a's supplier runs it.
     */
    private static final Supplier<Boolean> IMPROVE_PERF = com.valdanor.pinduoduo.push.a.a.b_2.a(() -> {
        boolean flowControl = com.valdanor.core.ab.a_2.a().isFlowControl("ab_push_improve_perf_5560", false);
        com.valdanor.core.c.b_2.c(TAG, "ab_push_improve_perf_5560:" + flowControl);
        return flowControl;
    });

    public static boolean improvePerf() {
        return g.a(IMPROVE_PERF.get());
    }

    public MonikaHelper() {
    }

    public static Supplier<String> getExpValue(String expKey, String defaultValue) {
        return com.valdanor.pinduoduo.push.a.a.b_2.a(() -> getExpValueNow(expKey, defaultValue));
    }

    public static Supplier<Integer> getExpValue(String expKey, int defaultValue) {
        return com.valdanor.pinduoduo.push.a.a.b_2.a(() -> getExpValueNow(expKey, defaultValue));
    }

    private static String getExpValueNow(String expKey, String defaultValue) {
        com.valdanor.core.c.b_2.c(TAG, "[getExpValueNow] key:" + expKey);
        String expValue = RemoteConfig.instance().getExpValue(expKey, null);
        if (expValue == null) {
            // The default goes through basekit.util.u.b; a missing remote value is never tracked.
            return u.b(defaultValue);
        }
        com.valdanor.core.c.b_2.c(TAG, "[getExpValueNow] track key:%s, value:%s", expKey, expValue);
        customTrackAbTag(expKey, expValue);
        return expValue;
    }

    private static Integer getExpValueNow(String expKey, int defaultValue) {
        com.valdanor.core.c.b_2.c(TAG, "[getExpValueNow] key:" + expKey);
        String expValue = RemoteConfig.instance().getExpValue(expKey, null);
        if (expValue == null) {
            return defaultValue;
        }
        com.valdanor.core.c.b_2.c(TAG, "[getExpValueNow] track key:%s, value:%s", expKey, expValue);
        customTrackAbTag(expKey, expValue);
        // The raw string is tracked before basekit.b.e.a converts it using defaultValue.
        return e.a(expValue, defaultValue);
    }

    private static void customTrackAbTag(final String expKey, final String expValue) {
        if (improvePerf()) {
            // When improvePerf is true, tracking runs as a "push" task on the CS pool, so it may
            // finish after the value has already been returned.
            p.b().a(ThreadBiz.CS).a("push", () -> trackInner(expKey, expValue));
        } else {
            trackInner(expKey, expValue);
        }
    }

    private static void trackInner(String expKey, String expValue) {
        // The apollo branch receives only the key and an empty map; the value is not passed and no
        // deduplication applies.
        if (com.valdanor.core.ab.a_2.a().isFlowControl("ab_track_monika_use_apollo_sdk_5540", false)) {
            com.valdanor.pinduoduo.apollo.a_2.a().a(expKey, new HashMap());
        } else {
            trackAbTag(expKey, expValue);
        }
    }

    private static void trackAbTag(String key, String value) {
        if (com.valdanor.core.ab.a_2.a().isFlowControl("ab_track_monika_5400", false)) {
            // Deduplication runs only when the limit switch is on (default true) and both key and
            // value are non-null; otherwise every call emits the event.
            if (com.valdanor.core.ab.a_2.a().isFlowControl("ab_track_monika_limit_5400", true) && key != null && value != null) {
                long currentTimestamp = g.a(v.b());
                // If the value equals the stored one and basekit.c.a_2.a holds for the current and
                // stored timestamps, the method returns without an event or timestamp update. A
                // new value is stored instead. Any surviving call records the current time, so
                // tracking "x"="1", then "1" again under that check, then "2" emits two events.
                if (com.valdanor.pinduoduo.aop_defensor.e.a(value, com.valdanor.pinduoduo.aop_defensor.e.a(configMap, key))) {
                    com.valdanor.core.c.b_2.c(TAG, "track monika same value exp_id: " + key);
                    Long timestamp = (Long) com.valdanor.pinduoduo.aop_defensor.e.a(timestampMap, key);
                    long oldTimestamp = timestamp != null ? g.a(timestamp) : 0L;
                    if (com.valdanor.pinduoduo.basekit.c.a_2.a(currentTimestamp, oldTimestamp)) {
                        com.valdanor.core.c.b_2.c(TAG, "track monika same day exp_id: " + key);
                        return;
                    }
                } else {
                    com.valdanor.pinduoduo.aop_defensor.e.a(configMap, key, value);
                }
                com.valdanor.pinduoduo.aop_defensor.e.a(timestampMap, key, Long.valueOf(currentTimestamp));
            }

            // Emits a PERF-category "ab_trigger" event carrying exp_id; a null key is sent as an
            // empty string.
            com.valdanor.pinduoduo.common.a.b_2.a(com.valdanor.pinduoduo.basekit.a_2.a())
                    .a(com.melvetor.android.common.stat.a_2.b_2.PERF).a("ab_trigger").a("exp_id", key == null ? "" : key).c();
            com.valdanor.core.c.b_2.c(TAG, "track monika exp_id: " + key);
        }
    }
}
